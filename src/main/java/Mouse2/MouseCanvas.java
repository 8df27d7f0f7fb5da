package Mouse2;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that loads sprites, texts and levels from the data file, draws every screen
 * according to state, and runs the game loop on its own thread. Menus, dialogs and scroll views
 * run their own blocking loops on that same thread.
 */
public final
class
MouseCanvas extends FullCanvas implements Runnable
{
	static
	short		screenWidth= 128;
	
	static
	short		screenHeight= 128;
	
	protected
	Image		images[];
	
	protected
	Font		font;
	
	protected
	byte		lineHeight;
	
	public
	Maze			logic;
	
	private
	boolean		paused;
	
	private
	boolean		stopped;
	
	private
	boolean		showProgress;
	
	private
	Thread		thread;
	
	/**
	 * Shared counter: splash countdown, animation frame and main loop tick.
	 */
	private
	int			ticks;
	
	/**
	 * Current screen, as listed in paint.
	 */
	private
	byte		state;
	
	private
	Vector		pageData;
	
	private
	Vector		arrowSprites;
	
	protected
	Vector		sprites;
	
	protected
	int			frameSets[][];
	
	private
	byte		menuCursor;
	
	private
	byte		savedPage;
	
	private
	String		menuItems[];
	
	private
	boolean		cancelable;
	
	private
	String		helpLines[];
	
	private
	String		subItems[];
	
	private
	int			scrollMax;
	
	/**
	 * Shared by menus, scroll views, dialogs and the key screen; each of them resets it.
	 */
	private
	int			selectedIndex;
	
	private
	byte		visibleCount;
	
	private
	int			anchorX;
	
	private
	int			anchorY;
	
	private
	int			heldKey;
	
	private
	byte		repeatTimer;
	
	private
	int			releaseFlag;
	
	private
	String		imagePath	= "/mouse2img.png";
	
	private
	byte		extraSelected;
	
	/**
	 * Percent of the image load, shown only while positive.
	 */
	private
	byte		loadProgress;
	
	/**
	 * Per-image reference counts; a count of 0 or less releases the image at the next sync.
	 */
	private
	byte		imageRefCounts[];
	
	/**
	 * -1 when no wipe is drawn.
	 */
	private
	byte		wipeDirection;
	
	private
	byte		wipeSize;
	
	private
	int		frameData[];
	
	private
	String		dataPath	= "/mouse2.png";
	
	protected
	String 		texts[];
	
	protected 
	int 		ids[];
		
	protected
	int		animations[][][];
	
	private
	int		dialogImage[];
	
	public
	int 		chunkOffsets[][];
	
	private
	String		textLines[];
	
	private
	byte		buttonMask;
	
	private
	short		listHeight;
	
	private
	short		dialogWidth;
	
	private
	short		dialogTop;
	
	
	private
	byte		keyMap[]= null;
	
	private
	String		keyLabels[];			// 按键自设置名称
	
	public
	int			keyCodes[];				// 对应按键自设置的系统设置按键值
	
	private
	byte		repeaterCooldown;		// 按键
	
	private
	boolean		editingKeys			= false;
	
	
	// 初始化
	
	public
	MouseCanvas()
	{
		super();
		dataPath= "/mouse2.png";
		imagePath= "/mouse2img.png";
		
		this.showProgress= true;
		
		font= Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_SMALL );
		// Rows are 2 pixels taller than the font.
		lineHeight= (byte) (font.getHeight() + 2);
		
		arrowSprites= new Vector();
		pageData= new Vector();
		sprites= new Vector();
		stopped= false;
		paused= false;
		
		cancelable= true;
		menuItems= null;
		
		this.keyLabels=
		new String[]
		{ "\u5de6", "\u53f3", "\u4e0a", "\u4e0b／取消", "推骨牌", "背／放骨牌", "切换主角" };
	
		// left, right, up, down, 1, 3, 5
		this.keyCodes=
		new int[]
		{ -3, -4, -1, -2, KEY_NUM1, KEY_NUM3, KEY_NUM5 };
	
		menuCursor= 0;
		editingKeys= false;
		
		textLines= null;
		subItems= null;
		dialogImage= null;
		
		wipeDirection= -1;
		
		// 从文件获取数据
	
		try
		{
			// Any failure while reading ends the constructor quietly, and the thread is then never
			// started.
			InputStream stream= getClass().getResourceAsStream( dataPath );
			DataInputStream input= new DataInputStream( stream );
			
			// The header's top byte is the number of offset tables. Bit 23 says whether a screen
			// size and key map block follows at the end. 0x06800000 gives 6 tables and the block.
			int num= input.readInt();
			boolean hasInput= (num >> 23 & 1) != 0;
			
			this.chunkOffsets= new int[num >> 24][];
			for( int i= 0 ; i < this.chunkOffsets.length ; i++ )
			{
				// Table 3 holds image offsets in the image file; tables 4 and 5 hold page and
				// level offsets in this data file.
				this.chunkOffsets[ i ]= (int[]) readArray( input , 0 , 1 );
			}
	
			this.images= new Image[ this.chunkOffsets[ 3 ].length ];
			// Every count starts at 1, so the first sync (the loadPage below) loads every image.
			// An image is released only once its count has dropped to 0 and a later sync runs.
			this.imageRefCounts= new byte[ this.images.length ];
			for( int i= 0 ; i < this.imageRefCounts.length ; i++ )
				this.imageRefCounts[ i ]= 1;
	
			// This string and the int array after the texts are read only to move the stream past
			// them.
			input.readUTF();
			this.texts= (String[]) readArray( input , 0 , 0 );
			readArray( input , 0 , 1 );
	
			// Two ints per sprite, so the stored count is doubled: 40 sprites take 80 ints.
			this.frameData= new int[ input.readShort() << 1 ];
			this.frameData= (int[]) readArray( input , this.frameData.length , 1 );
	
			num= input.readShort();
			this.frameSets= new int[ num ][];
			for( int i= 0 ; i < num ; i++ )
				this.frameSets[ i ]= (int[]) readArray( input , 0 , 1 );
	
			num= input.readByte();
			this.ids= new int[ num ];
			this.animations= new int[ num ][][];
			for( int i= 0 ; i < num ; i++ )
			{
				this.ids[ i ]= input.readInt();
	
				int numFrames= input.readByte();
				this.animations[ i ]= new int[ numFrames ][];
	
				for( int j= 0 ; j < numFrames ; j++ )
					this.animations[ i ][ j ]= (int[]) readArray( input , 0 , 1 );
			}
	
			if( hasInput )
			{
				input.readByte();
				// The data file overrides the default 128 x 128 screen size for the whole class.
				MouseCanvas.screenWidth= input.readShort();
				MouseCanvas.screenHeight= input.readShort();
	
				num= input.readByte();
				if( num > 0 )
					this.keyMap= (byte[]) readArray( input , num << 1 , 3 );
			}
	
			// close input
	
			input.close();
	
			// Page 0 must be in place before the thread starts, since run() draws it during the
			// splash countdown.
			loadPage( 0 , this.pageData , true );
			thread= new Thread( this );
			thread.start();
		}
		catch( Exception exception )
		{
		}
	}
	
	// handles a key on the key settings screen
	private
	void
	onCommand(int command )
	{
		// menuCursor runs from 0 to keyLabels.length, and the last position is the sound item. The
		// soft keys are handled before edit mode, so they can never be assigned to an action.
		this.resetInput();
		
		switch( command )
		{
		case -7: // right soft key
			// on the sound item it toggles the sound, else the edit mode
			if( this.menuCursor == this.keyLabels.length )
			{
				this.logic.soundOn= !this.logic.soundOn;
				this.logic.playSound( 1 );
				repaint();
				return;
			}
			this.editingKeys= !this.editingKeys;
			repaint();
			return;
			
		case -6: // left soft key
			// Saving is allowed only when no two actions share a code. After a successful save the
			// screen returns to the state kept by openKeySettings.
			if( this.isKeyMappingValid() )
			{
				if( this.logic.saveProgress() )
				{
					this.state= this.savedPage;
					repaint();
				}
				return;
			}
			this.showMessage( "按键设置重复！" , null );
			repaint();
			return;
			
		default:
			// when in key reset mode
			if ( this.editingKeys )
			{
				// change key code
				if (command != 0 && command != -1000) {
					// Giving this row a code another row already uses hands that row this row's
					// old code. The two codes swap, so no code is added twice.
					for (byte i = 0; i < this.keyCodes.length; ++i) {
						if (i != this.menuCursor && command == this.keyCodes[i]) {
							this.keyCodes[i] = this.keyCodes[this.menuCursor];
						}
					}
					this.keyCodes[this.menuCursor] = command;
				}
			}else if ( command == -1 ) // key up
			{
				--this.menuCursor;
				if (this.menuCursor < 0) {
					this.menuCursor = (byte)this.keyCodes.length;
				}
			}else if ( command == -2 ) // key down
			{
				++this.menuCursor;
				if (this.menuCursor > this.keyCodes.length) {
					this.menuCursor = 0;
				}
			}

			// selectedIndex is the first row shown. With a font height of 12 the row height is 13,
			// and on a 128-pixel screen visibleLines is (128 - 52) / 13 - 1 = 4. The cursor may
			// therefore sit up to 4 rows below the first shown row.
			if (this.selectedIndex > this.menuCursor) {
				this.selectedIndex = this.menuCursor;
			} else {
				int lineHeight = font.getHeight() + 1;
				int visibleLines = (MouseCanvas.screenHeight - lineHeight * 4)
																				/ lineHeight
																				- 1;

				// and skip ahead if necessary
				if (this.selectedIndex + visibleLines < this.menuCursor) {
					this.selectedIndex = this.menuCursor - visibleLines;
				}
			}

			// update screen to reflect key change
			repaint();
			return;
		}
	}


	protected final void resetInput(){
		// reset input state
		this.releaseFlag = 0;
		this.heldKey = 0;
		this.repeatTimer= 0;
		this.repeaterCooldown= 0;
	}
	final void showMessage( String message , int imageData[] )
	{
		// Mask 8 shows no buttons, so any soft key or select closes the message with result 4,
		// followed by a repaint.
		runTextDialog( message , 8 , 0 , null , imageData );
	}
	final
	boolean
	askYesNo( String question ){
		// Mask 11 draws buttons 1 and 2 and repaints on close. Confirm keys give 1 (true); cancel
		// keys give 2.
		if ( runTextDialog( question , 11 ,
				0, null , null ) == 1)
			return true;
		else
		 	return false;
	}

	public final void openKeySettings() {
		// The current state is kept so saving can return to it.
		this.savedPage = state;
		this.state = 3;
		this.editingKeys = false;
		this.menuCursor = 0;
		this.selectedIndex = 0;
		repaint();
	}

	public final void openScrollView() {
		// setup screen state
		byte savedState = this.state;
		this.state = 2;

		// reset view and set number of lines
		int scroll = this.helpLines.length + 5
				- MouseCanvas.screenHeight / this.lineHeight;
		if (scroll < 0) {
			scroll = 0;
		}

		runScrollView(scroll, savedState);
	}

	// interprets the value selected from the various menus
	private void handleMenuSelection(int selection) {
		// While playing, every selection goes to logic.handleCommand.
		if (state==101){
			logic.handleCommand(selection);
			return;
		}
		switch (selection) {
		case 0: // Continue
			refresh();
			if (!this.logic.loadSlot(this.state == 101, 0)) {
				this.loadPage(1, this.pageData, true);
				this.showMessage(this.getLine(this.texts[4], 2), null);
				if (!this.logic.resetGame()) {
					this.loadPage(1, this.pageData, true);
					return;
				}
				this.state = 101;
			}
			this.state = 101;
			return;

		case 1: // New Game
			if (this.state == 101) {
				if (this.logic.saveSlot(0)) {
					this.showMessage(this.getLine(
									this.texts[4], 4), null);
				} else {
					this.showMessage(this.getLine(
									this.texts[4], 5), null);
				}
				return;
			}
			refresh();
			if (this.logic.resetGame()) {
				this.state = 101;
			} else {
				this.showMessage(this.getLine(
								this.texts[4], 3), null);
			}
			return;

		case 2: // help
			this.openScrollView();
			return;

		case 3: // key settings
			this.openKeySettings();
			return;
		
		case 4: // credits
			this.openCreditsPage();
			break;
			
		case 5: // exit
			state= 102;
			return;

		default: 
			break;
		}
	}

	private void
	openCreditsPage()
	{
		short tempBounds[];
		
		// setup screen state
		byte savedState= this.state;
		this.state= 4;
		
		this.loadPage( 4 , this.sprites ,  true );
		
		tempBounds= new short[] { 0 , 0 , 0 , 0 };
		                     
		this.vectorBounds( 0 , 0 , this.sprites , 0 , tempBounds );
		
		// Rows taken by the sprite, plus the text lines, minus the rows that fit, plus one. A
		// 40-pixel sprite, 14-pixel rows, 10 lines and a 128-pixel screen give 44 / 14 + 10 - 9 +
		// 1 = 5, raised to 6 below.
		int scroll= 
		(4 + tempBounds[3] - tempBounds[1]) / this.lineHeight +
		MouseCanvas.splitLines( this.texts[ 2 ] ).length -
		MouseCanvas.screenHeight / this.lineHeight + 1;
		
		// reset view and set number of lines
		if( scroll < 0 )
			scroll= 0;
		else
			scroll++;
		
		runScrollView( scroll , savedState );
	}

	// draws the key settings screen
	private void drawKeySettings(Graphics graphics) {
		final String queryItems[] = { "好啦", "修改", "完成" };
		// buffer for the screen size
		final short width = MouseCanvas.screenWidth;
		final short height = MouseCanvas.screenHeight;

		// some variables that are always needed
		final int rowH = this.font.getHeight() + 2;
		int y = 0;

		// setup the background
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		y = height - 4;

		// the title bar
		graphics.setColor(0xFFFFAF);
		graphics.drawString("键盘配置", 4, 2, Graphics.LEFT | Graphics.TOP);
		graphics.drawLine(0, 2 + rowH, width, 2 + rowH);

		// now draw the menu
		int displayMenu=(MouseCanvas.screenHeight-rowH*4)/rowH;
		for( int i=this.selectedIndex, id=0;( i<=this.keyLabels.length+1 )&&( id<=displayMenu );
			i++, id++){

			// if the background needs to be filled
			if (i == this.menuCursor) {
				// color first
				graphics.setColor(1089728);

				// then fill the rectangle
				graphics.fillRect(0, (2 + rowH + 1) + rowH * id, width,
						rowH);

				graphics.setClip(2, 2 + rowH + 1 + rowH * id + (rowH >> 1) - 5, 9,
						9);
				graphics.setClip( 0 , 0 , screenWidth , screenHeight );

				// set the colour of the text
				graphics.setColor(0xFE0A0E);

			} else {
				// set the colour of the text
				graphics.setColor(0xB75FB7);
			}

			if (i < this.keyLabels.length) {
				// draw the text
				graphics.drawString(this.keyLabels[i] + "[" + keyName(this.keyCodes[i]) + "]", 12,
						(2 + rowH + 1) + rowH * id + 1, Graphics.LEFT
								| Graphics.TOP);
			} else if (i == this.keyLabels.length) {
				// draw the text
				graphics.drawString("音效[" + ((this.logic.soundOn) ? "开" : "关") + "]", 12,
						(2 + rowH + 1) + rowH * id + 1, Graphics.LEFT
								| Graphics.TOP);
			}
		}

		// finally draw the query items
		this.drawButton( 8 , y , graphics , queryItems[ 0 ] , false ,
			0x0BC8F3 );
		
		
		String temp= (this.editingKeys) ? queryItems[ 2 ] : queryItems[ 1 ];
		this.drawButton( -8 + screenWidth , y , graphics , temp , true ,
			0x0BC8F3 );
	}
	
	private
	static
	void
	drawShadowText( String string , int x , int y , Graphics g , int color_main , int color_shadow )
	{
		g.setColor( color_shadow );
		g.drawString(
			string ,
			x + 1 , y + 1 ,
			Graphics.LEFT | Graphics.TOP
		);
		
		g.setColor( color_main );
		g.drawString(
			string ,
			x , y ,
			Graphics.LEFT | Graphics.TOP
		);
	}
	
	private
	void
	drawBorderedRect( Graphics g , int x , int y , int w , int h , int color )
	{
		// Frames 0 to 3 of arrowSprites are the corners. Frames 4 and 6 are the top and bottom
		// edges, tiled every 10 pixels; frames 5 and 7 are the left and right edges, tiled every 8
		// pixels.
		g.setColor( color );
		g.fillRect( x , y , w , h );
		
		this.drawFrameFromVector( g , this.arrowSprites ,
			x , y ,
			0 , 0 );
		
		this.drawFrameFromVector( g , this.arrowSprites ,
			w + x , y ,
			0 , 1 );
		
		this.drawFrameFromVector( g , this.arrowSprites ,
			w + x , h + y ,
			0 , 2 );
		
		
		this.drawFrameFromVector( g , this.arrowSprites ,
			x , h + y ,
			0 , 3 );
		
		for( int i= 10 ; i < w - 10 ; i+= 10 )
		{
			this.drawFrameFromVector( g , this.arrowSprites ,
				x + i , y ,
				0 , 4 );
			
			
			this.drawFrameFromVector( g , this.arrowSprites ,
				x + i , h + y + 4 ,
				0 , 6 );
		}
		
		
		for( int i= 8 ; i < h - 8 ; i+=8 )
		{
			this.drawFrameFromVector( g , this.arrowSprites ,
				x , y + i ,
				0 , 5 );
			
			
			this.drawFrameFromVector( g , this.arrowSprites ,
				x + w + 4 , y + i ,
				0 , 7 );
		}
	}
	

	/**
	 * Draws one frame centred on offsetX/offsetY. flags acts as a time value: entry flags %
	 * frameData.length is used, so a growing tick count loops the animation. A negative only draws
	 * every part of a frame set; otherwise only that one part is drawn.
	 */
	final void drawFrame( Graphics graphics , int[] frameData , int offsetX , int offsetY , int flags , int only , short[] clip )
	{
		int num, id;
		
		// get the correct frame
		num = flags % frameData.length;
		frameData = new int[] { frameData[ num ] };
		
		// check for a frameset to draw
		if( frameData[ 0 ] >> 31 != 0 )
			frameData= this.frameSets[ frameData[ 0 ] & 0x7FFFFFFF ];

		
		// now draw the frame
		for( int i= 0 ; i < frameData.length ; i++ )
			if( only < 0 || i == only ) // if we should draw this frame
			{
				// get the frame data
				id = (frameData[ i ] >> 20) & 0x7FF;
				num = (((frameData[ i ] >> 10) & 0x3FF) - 512);
				flags = ((frameData[ i ]) & 0x3FF) - 512;

				this.drawSprite(graphics, id, offsetX + num, offsetY + flags,
						clip, 0);
			}
	}

	// draws an actual sprite
	final void drawSprite(Graphics graphics, int frame, int offsetX, int offsetY,
			short[] clip, int layer) {
		// get the correct information
		int i;
		// Each sprite uses two ints of frameData. The first holds the image index in bits 24-31,
		// then source x and y on the sheet as two 12-bit fields stored plus 2048. The second holds
		// the transform in bits 24-31, then width and height as two 12-bit fields. The sprite is
		// centred on the given point.
		int drawFrom[] = { offsetX, offsetY };
		frame <<= 1;

		Image source = this.images[this.frameData[frame] >> 24 & 0xFF];
		int textFrom[] = { ((this.frameData[frame] >> 12) & 0xFFF)
				- (4096 >> 1) + layer,
				((this.frameData[frame]) & 0xFFF) - (4096 >> 1) };

		int transform = (this.frameData[frame + 1] >> 24) & 0xFF;
		int width = ((this.frameData[frame + 1] >> 12) & 0xFFF);
		int height = ((this.frameData[frame + 1]) & 0xFFF);
		// if source is null
		if (source == null)
			return;

		// flip width and height if rotated 90 or 270 degrees
		if (transform == 1 || transform == 3) {
			i = width;
			width = height;
			height = i;
		}
		// apply anchors
		drawFrom[0] -= width >> 1;
		drawFrom[1] -= height >> 1;

		// get the clip region to draw in
		int clipRegion[] = new int[] { drawFrom[0],
				drawFrom[1], drawFrom[0] + width,
				drawFrom[1] + height };
		// clip is x1, y1, x2, y2 with the right and bottom edges exclusive. The sprite rectangle
		// is cut down to it.
		if( clip != null )
		{
			if (clipRegion[0] < clip[0])
				clipRegion[0] = clip[0];
			if (clipRegion[1] < clip[1])
				clipRegion[1] = clip[1];
			if (clipRegion[2] > clip[2])
				clipRegion[2] = clip[2];
			if (clipRegion[3] > clip[3])
				clipRegion[3] = clip[3];
		}
		// make sure clip region is drawable
		if (clipRegion[2] <= clipRegion[0] || clipRegion[3] <= clipRegion[1])
			return;
		if (clipRegion[0] >= MouseCanvas.screenWidth
				|| clipRegion[1] >= MouseCanvas.screenHeight || clipRegion[2] <= 0
				|| clipRegion[3] <= 0)
			return;

		// draw the clipped image if needed
		graphics.setClip(clipRegion[0], clipRegion[1], clipRegion[2]
						- clipRegion[0], clipRegion[3] - clipRegion[1]);

		// get the graphics
		DirectGraphics directGraphics = (transform == 0) ? null
						: DirectUtils.getDirectGraphics(graphics);
		
		// draw the image
		switch (transform) {
		case 0: // untransformed
			graphics.drawImage(source, drawFrom[0] - textFrom[0],
							drawFrom[1] - textFrom[1], Graphics.LEFT | Graphics.TOP);
			break;

		// For transforms the whole sheet is turned or mirrored, so the source position is measured
		// from the opposite edge of the sheet. For a horizontal mirror, for example, it becomes
		// source.getWidth() - x - width.
		case 1: // rotated 90 degree
			directGraphics.drawImage(source, drawFrom[0] - textFrom[1],
							drawFrom[1] - (source.getWidth() - textFrom[0] - height),
							Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
			break;

		case 2: // rotated 180 degree
			directGraphics.drawImage(source, drawFrom[0]
							- (source.getWidth() - textFrom[0] - width), drawFrom[1]
							- (source.getHeight() - textFrom[1] - height),
							Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
			break;

		case 3: // rotated 270 degree
			directGraphics.drawImage(source, drawFrom[0]
							- (source.getHeight() - textFrom[1] - width), drawFrom[1]
							- textFrom[0], Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
			break;

		case 4: // flip X
			directGraphics.drawImage(source, drawFrom[0]
							- (source.getWidth() - textFrom[0] - width), drawFrom[1]
							- textFrom[1], Graphics.LEFT | Graphics.TOP,
							DirectGraphics.FLIP_HORIZONTAL);
			break;

		case 5: // flip Y
			directGraphics.drawImage(source, drawFrom[0] - textFrom[0],
							drawFrom[1]
											- (source.getHeight() - textFrom[1] - height),
											Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
			break;
		}
		
		// restore the clip region
		graphics.setClip( 0 , 0 , screenWidth , screenHeight );
	}

	private void drawPanel(int x, int y, int w, int h, Graphics graphics,
			int flags, int color0 ) {
		// Bit 1 draws a raised panel in color0, lit at the top left and shaded at the bottom
		// right. Without it, a sunken panel is drawn on a fixed dark fill. Bit 2 adds an outer
		// border, darker by 120, to the raised panel only.
		if( ( flags & 1 ) != 0 )
		{
			if ((flags & 2) != 0) {
				// the border
				setShade(graphics, color0, -120);
				graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
			}

			// the background
			graphics.setColor(color0);
			graphics.fillRect(x, y, w, h);

			// the left border
			setShade(graphics, (color0), 40);
			graphics.fillRect(x, y + 1, 1, h - 2);
			graphics.fillRect(x + 1, y, w - 2, 1);

			// the right border
			setShade(graphics, (color0), -60);
			graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
			graphics.fillRect(x + w - 1, y + 1, 1, h - 2);

		}
		else
		{
			// the background
			graphics.setColor(0x002F2F);
			graphics.fillRect(x + 1, y + 1, w - 2, h - 2);

			// the right border
			setShade(graphics, (color0), -60);
			graphics.fillRect(x, y + 1, 1, h - 2);
			graphics.fillRect(x + 1, y, w - 2, 1);

			// the left border
			setShade(graphics, (color0), 40);
			graphics.fillRect(x + 1, y + h - 1, w - 2, 1);
			graphics.fillRect(x + w - 1, y + 1, 1, h - 2);
		}
	}

	// draws a button with the text, its bottom at the given y.
	// if flush is set, x is the right edge of the button.
	private
	void
	drawButton(
			int x,
			int y,
			Graphics graphics,
			String text,
			boolean flush,
			int tintColor )
	{
		// setup initial variables

		final int width= this.font.stringWidth( text ) + 8;
		final int height= this.lineHeight + 4;

		// setup the actual position
		if( flush )
			x-= width;
		y-= height;

		// draw a filled rect with solid border
		drawPanel( x , y , width , height , graphics , 3 , tintColor );
		drawShadowText( text , x + 4 , y + 3 , graphics ,
			0x3F3F3F , 0xFFFFFF );
	}

	// draws a selection menu. the width and height are automatically
	// determined, but the x and y values serve as guidelines (-1 = center)
	private void
	drawMenu(
		Graphics graphics,
		String[] items,
		int x ,
		int y,
		int sizeY,
		int ticks )
	{
		int[] itemWidths;
		int width;
		int height;

		// determine the sizes of the menu
		itemWidths= new int[ items.length ];
		width= this.measureWidths( items , itemWidths );

		// these are always needed
		width += 16;
		if (sizeY <= 0)
			sizeY = items.length;
		height = sizeY * this.lineHeight;

		// setup default positions
		if (x < 0)
			x = MouseCanvas.screenWidth - width >> 1;
		if (y < 0)
			y = MouseCanvas.screenHeight - height >> 1;
		
		// setup the backround
		drawBorderedRect(graphics, x, y, width, height, 0xEBFFB4);

		// finally draw the text
		int centerX= x + width / 2;
		y++;
		 
		// Shows a window of sizeY items that keeps the selected item on the last visible row once
		// it is past the first window.
		int start= selectedIndex - sizeY + 1;
		if( start < 0 )
			start= 0;
		
		for( int i= 0 ; i < sizeY ; i++ )
		{
			int index= (i + start) % items.length;
			
			drawShadowText(
				items[ index ] ,centerX - itemWidths[index] / 2 , y,
				graphics , (index == this.selectedIndex) ? 0xC40000 : 0x103F3F, 0xCFCFCF
			);
			
			if( i > 0 )
			{
				graphics.setColor( 0xD1E599 );
				graphics.drawLine(x,y - 1,x + width - 1, y - 1);
			}
			
			
			if( index == this.selectedIndex )
			{
				// The arrows bob 1 to 3 pixels outside the text, moving every 2 ticks.
				int arrow= 1 + (ticks / 2) % 3; arrow+= itemWidths[ index ] / 2;
				
				drawFrameFromVector(
					graphics , this.arrowSprites ,
					centerX - arrow , y + lineHeight / 2  , 2 , 0 );
				
				drawFrameFromVector(
					graphics , this.arrowSprites ,
					centerX + arrow , y + lineHeight / 2 , 2 , 1 );
			}
			
			y+= this.lineHeight;
		}
	}

	// draws a text box at a specified position, with an optional image
	// on its left.
	private
	void
	drawTextBox(
			final Graphics graphics ,
			int x, int y, int w, int h,
			String[] lines, int focus, final int[] imageData )
	{
		drawBorderedRect( graphics , x , y , w , h , 0xEBFFB4 );
		short temp[]= new short[ 4 ];
		
		int marginX= 4;
		
		if( imageData != null ) // if there is an image to draw
		{
			temp[ 0 ]= 0; temp[ 1 ]= 0; temp[ 2 ]= 0; temp[ 3 ]= 0;
			
			this.unionFrameBounds( 0 , 0 , imageData[ 0 ] , temp , -1 );
			
			// draw the image
			int tempTime= this.ticks;
			if( this.logic != null && this.logic.bigText )
				tempTime= 0;
			
			this.drawFrame(
				graphics , imageData ,
				x - temp[ 0 ] , y - temp[ 1 ] ,
				tempTime ,
				-1 ,
				null );
			// adjust the margin
			marginX= 4 + (temp[ 2 ] - temp[ 0 ]);
		}
		
		
		
		// draw the lines
		graphics.setClip( x , y , w , h );
		y++;

		int numLines = h / this.lineHeight;
		// One row is kept free for the dialog buttons.
		if( this.textLines != null && ( this.buttonMask & (4 | 2 | 1) ) != 0 )
			numLines--;
		
		
		for( int i= 0 ; i < numLines ; i++ )
		{
			// get the line
			int line= i + focus;
			if( line >= lines.length )
				break;
			
			if( i > 0 )
			{
				graphics.setColor( 0xD1E599 );
				graphics.drawLine( marginX + x , y - 1 , x + w - 1 , y - 1 );
			}
			
			// A line starting with '#' is drawn without the '#' in another colour, 2 pixels lower
			// overall.
			if( lines[ line ].length() > 0 && lines[line].charAt( 0 ) == '#' )
			{
				y++;
				drawShadowText(
					lines[line].substring( 1 ) , 1 + x + marginX , y ,
					graphics , 0x007F , 0xCFCFCF );
				
				y+= 1;
			}else
			{
				drawShadowText( lines[ line ] , 1 + marginX + x , y ,
					graphics , 0x005F00 , 0xCFCFCF );
			}
			y+= this.lineHeight;
		}
		
		graphics.setClip( 0 , 0 , MouseCanvas.screenWidth , MouseCanvas.screenHeight );
		if( this.selectedIndex > 0 )
		{
			this.drawFrameFromVector(
				graphics , this.arrowSprites ,
				MouseCanvas.screenWidth / 2 + 1, MouseCanvas.screenHeight - 1 ,
				1 , 0 );
		}
		if( this.selectedIndex + 1 < this.scrollMax )
		{
			this.drawFrameFromVector(
				graphics , this.arrowSprites ,
				MouseCanvas.screenWidth / 2 - 1, MouseCanvas.screenHeight - 1 ,
				1 , 3 );
		}
	}

	// shortcut to drawing the footer icons
	private void drawFooter(final Graphics graphics) {
		if( this.menuItems == null )
		{
			this.drawFrameFromVector(
				graphics , this.arrowSprites ,
				1, MouseCanvas.screenHeight - 1 ,
				1 , 0 );
			
			// The right icon is left out on level 1 and on the last level of table 5.
			if( logic.levelNumber != 1 && logic.levelNumber != this.chunkOffsets[ 5 ].length - 1 )
			{
				if( logic.moveMode )
					this.drawFrameFromVector(
						graphics , this.arrowSprites ,
						MouseCanvas.screenWidth - 1, MouseCanvas.screenHeight - 1 ,
						1 , 4 );
				else
					this.drawFrameFromVector(
						graphics , this.arrowSprites ,
						MouseCanvas.screenWidth - 1, MouseCanvas.screenHeight - 1 ,
						1 , 3 );
			}
			return;
		}
		
		this.drawFrameFromVector(
			graphics , this.arrowSprites ,
			1 , MouseCanvas.screenHeight - 1 ,
			1 , 1 );
		
		if ( this.cancelable ) 
			this.drawFrameFromVector(
					graphics , this.arrowSprites ,
					MouseCanvas.screenWidth - 1 , MouseCanvas.screenHeight - 1 ,
					1 , 2 ); 
				
		this.drawMenu(
				graphics , this.menuItems ,
				this.anchorX , this.anchorY ,
				this.visibleCount , this.ticks);
	}

	// draws a frame from a vector using the specified properties
	final
	void
	drawFrameFromVector(
		final Graphics graphics , final Vector vector ,
		final int offsetX , final int offsetY ,
		int flags , final int only )
	{
		// check for invalid input
		if ( vector.size() < 2 )
			return;
		// draw the first object in the vector (second element)
		this.drawFrame(
				graphics , (int[]) vector.elementAt(1) ,
				offsetX , offsetY , flags, only , null );
	}

	// returns the 'formatted' version of a string by replacing certain tags
	// with the values specified in the substitutes string array.
	static String formatString(String formatString, final String[] substitutes) {
		// declare the variables that will be needed
		String newString = "";
		// Replaces %0 to %9 with the matching substitute. A digit with no substitute, or a null
		// one, is dropped. "wait %0" with {"5"} gives "wait 5".
		char c;
		int digit;

		// setup the string
		for (int i = 0; i < formatString.length(); i++) {
			c = formatString.charAt(i);

			switch (c) {
			case '%':
				// switch ahead based on next character
				c = formatString.charAt(++i);
				if (c >= '0' && c <= '9') {
					// replace the number with a value
					digit = c - '0';
					if (digit < substitutes.length
							&& substitutes[digit] != null) {
						newString += substitutes[digit];
					}
				} else {
					newString += c;
				}
				break;

			default:
				newString += c;
				break;
			}
		}

		return newString;
	}

	// unloads a previously loaded level
	final void unloadLevel(final Maze level) {
		// de-initialize some stuff first
		level.mice.removeAllElements();
		// remove references to the old level
		this.updateImageRefs(level.spriteFrames, 0);

		// destroy old data
		level.spriteFrames = null;
		level.levelText = null;
		level.layoutParams = null;
		level.bitMasks = null;
		level.sprites = null;
		level.script = null;
		level.cells = null;
	}

	// unloads a previously loaded page
	private void unloadPage(final Vector vector) {
		// remove references to the old page
		if (vector.size() > 0)
			this.updateImageRefs((short[]) vector.elementAt(0), 0);

		// destroy old data
		vector.removeAllElements();
	}

	// finds the union, the smallest possible rectangle containing all
	// visible frames (and their bounds) for a given frame
	private void unionFrameBounds(int offsetX, int offsetY, int frame,
			short[] rect2, int only) {
		short[] rect;
		int[] frameSet;
		int set = 0;
		boolean found = false;

		frameSet = new int[] { frame };

		// check for frameset
		if (frameSet[0] >> 31 != 0)
			frameSet = this.frameSets[frameSet[0] & 0x7FFFFFFF];

		// return if no elements
		if (frameSet.length <= 0)
			return;

		// now loop through all frames
		for (int i = 0; i < frameSet.length; i++)
			if (only < 0 || i == only) // if we should draw this frame
			{
				// get the frame data
				set = (frameSet[i] >> 20) & 0x7FF;
				int x = (((frameSet[i] >> 10) & 0x3FF) - 512);
				int y = ((frameSet[i]) & 0x3FF) - 512;

				// if this is the first rectangle
				if (!found) {// make a new one
					found = true;
					this.frameBounds(offsetX + x, offsetY + y, set, rect2);
				} else { // adjust the existing one
					this.frameBounds(offsetX + x, offsetY + y, set, rect = new short[] { 0, 0,
							0, 0 });
					rect2[0] = (rect2[0] > rect[0]) ? rect[0] : rect2[0];
					rect2[1] = (rect2[1] > rect[1]) ? rect[1] : rect2[1];
					rect2[2] = (rect2[2] < rect[2]) ? rect[2] : rect2[2];
					rect2[3] = (rect2[3] < rect[3]) ? rect[3] : rect2[3];
				}
			}
	}

	// finds the bounds of a given frame (it's used to determine the
	// visible area anchored at a specified position)
	private void frameBounds(final int offsetX, final int offsetY, int frame,
					short[] rect2) {
		int dontSwapDimensions, width, height;

		// setup the frame we're drawing
		frame <<= 1;

		// setup width and height
		width = (this.frameData[frame + 1] >> 12) & 0xFFF;
		height = (this.frameData[frame + 1]) & 0xFFF;

		// check if width should be swapped with height
		dontSwapDimensions = (this.frameData[frame + 1] >> 24) & 0xFF;
		if (dontSwapDimensions == 1 || dontSwapDimensions == 3) {
			dontSwapDimensions = width;
			width = height;
			height = dontSwapDimensions;
		}

		// Centred on the offset as in drawSprite, with width and height swapped for the two
		// rotations.
		rect2[0] = (short) (offsetX - (width >> 1));
		rect2[1] = (short) (offsetY - (height >> 1));
		rect2[2] = (short) (rect2[0] + width);
		rect2[3] = (short) (rect2[1] + height);
	}

	// finds the union of the rectangle containing the sprite specified
	// by the i'th element in the vector.
	private void vectorBounds(final int offsetX, final int offsetY, final Vector vector,
					final int i, short[] rect2) {
		// check for invalid input
		if (vector.size() < 2)
			return;

		// use the frame list (second element)
		int[] frames = (int[]) vector.elementAt(1);
		// i wraps around the frame list, so a tick count can be passed.
		this.unionFrameBounds(offsetX, offsetY, frames[i
						% frames.length], rect2, -1);
	}

	// polls the key, adjusting the repetition timers
	// returns the key code, -1000 while waiting for a repeat
	private int pollKey(boolean flag) {
		// repeatTimer is -1 right after a fresh press. It is positive while a repeat delay runs,
		// and each such poll returns -1000. It is 0 when the held key is reported on every poll.
		// With flag set, the first report is followed by 4 polls of -1000 before the key repeats.
		// Without flag, the held key is reported on every poll.
		int key = 0;
		if (this.repeaterCooldown > 0)
			--this.repeaterCooldown;

		if (this.repeatTimer > 0) {
			--this.repeatTimer;
			key = -1000;
		} else if (this.heldKey != 0) {
			// the held key is reported
			key = this.heldKey;
			// check if the key has just been pressed so we can adjust repeat
			// time
			if (this.repeatTimer < 0)
				this.repeatTimer = (byte) (flag ? 4 : 0);
		}
		// if key released
		if (this.releaseFlag != 0) {
			this.releaseFlag = 0;
			this.heldKey = 0;
			this.repeatTimer = 0;
			this.repeaterCooldown = 16;
			if (flag)
				this.resetInput();
		}

		return key;
	}

	// measures the width of each element in the string array.
	// if the output array is not null, the widths are stored in it.
	// also returns the max.
	private int measureWidths(final String[] strings, int[] dest) {
		int retVal = 0, i, w;

		if (strings == null)
			return 0;

		// strings must hold at least one element, and dest, when given, at least as many slots.
		retVal = this.font.stringWidth(strings[0]);
		if (dest != null) {
			dest[0] = retVal;
		}

		for (i = 1; i < strings.length; i++) {
			w = this.font.stringWidth(strings[i]);
			if (dest != null)
				dest[i] = w;
			retVal = (retVal < w) ? w : retVal;
		}

		return retVal;
	}

	// a shortcut to drawing a menu and getting the result
	private int runMenu(String[] items, int visibleItems, int posX, int posY,
			boolean allowCustomCancel) {
		// Blocks until an item is chosen. Up/down and left/right both move the selection with
		// wrap-around. Returns -1 when cancelled, which only cancelable menus allow.
		if (visibleItems > items.length)
			visibleItems = items.length;
		this.cancelable = allowCustomCancel;

		this.menuItems = items;
		this.selectedIndex = 0;
		this.visibleCount = (byte) visibleItems;

		this.anchorX = posX;
		this.anchorY = posY;

		// reset input
		this.resetInput();

		boolean run = true;

		// setup the drawing loop
		while (run) {
			this.ticks++;

			int key;

			// get the next key pressed
			key = this.pollKey(true);

			if (key != 0) {
				// move the cursor
				selectedIndex= moveCursor( this.selectedIndex , this.menuItems.length , key , 4 | 2 | 1 );
				// handle the key
				switch (key) {
				case -8:
				case -7: // cancel menu
					if( !this.cancelable )
						break;
					run = false;
					this.selectedIndex = -1;
					break;

				case -6:
				case -5: // okay
					run = false;
					break;
				}
			}

			// draw everything
			if (run) {
				refresh();
				sleepMillis(50);
			}
		}

		// reset input
		this.resetInput();

		this.menuItems = null;
		// The main menu skips this repaint.
		if (state != 100)
			this.refresh();

		return this.selectedIndex;
	}

	// returns the string with the ID listed
	final String getString(int id, int line) {
		// check if the ID is valid
		if (id < 0 || id >= this.texts.length)
			return null;

		// return the string
		return (line < 0) ? this.texts[id] : this.getLine(this.texts[id],
				line);
	}

	// return the string that is of the line specified
	static String getLine(String text, int n) {
		// Returns line n counting from 0, or "" when the text has fewer lines. "a\nb\nc" with n =
		// 1 gives "b".
		String retVal;
		int lineLen;

		// loop
		while( (lineLen= text.length()) > 0 )
		{
			// setup lineLen, which should be the length of the next line in the
			// string
			lineLen= text.indexOf('\n');

			// if no end of line was found, this is the last line
			if (lineLen < 0) {
				retVal = text;
				text= "";
			} else {
				// setup the line and continue
				retVal = text.substring( 0 , lineLen );
				text = text.substring(lineLen + 1 );
			}

			// if this was the line, return it
			if (n <= 0)
				return retVal;

			// count down the nth variable
			n--;
		}

		// no such line
		return "";
	}

	// returns the number of frames a vector contains
	private static
	int
	frameCount( final Vector vector )
	{
		if( vector != null )
		{
			// A non-null vector must already hold the frame list at element 1.
			return ((int[]) vector.elementAt( 1 )).length;
		}else
			return 0;
	}

	protected
	final
	void
	hideNotify()
	{
		// Only the main loop in run() checks this flag; blocking menus and dialogs keep running.
		this.paused= true;
	}

	

	// checks that no key code is assigned twice
	private boolean isKeyMappingValid() {
		for (byte i = 0; i < this.keyCodes.length - 1; ++i) {
			for (byte j = (byte) (i + 1); j < this.keyCodes.length; ++j) {
				if (this.keyCodes[i] == this.keyCodes[j]) {
					return false;
				}
			}
		}
		return true;
	}

	// checks if two rectangles intersect, leaving the intersection in dest
	static boolean intersects(final short[] rect1, short[] dest) {
		// dest is narrowed in place even when the result is false. x is checked first, so a miss
		// in x leaves the y values untouched.
		dest[0] = (dest[0] > rect1[0]) ? dest[0] : rect1[0];
		dest[2] = (dest[2] < rect1[2]) ? dest[2] : rect1[2];

		if (dest[2] <= dest[0]) {
			return false;
		}

		dest[1] = (dest[1] > rect1[1]) ? dest[1] : rect1[1];
		dest[3] = (dest[3] < rect1[3]) ? dest[3] : rect1[3];

		if (dest[3] <= dest[1]) {
			return false;
		}

		return true;
	}

	// moves a cursor by the key; mask 1: left/right, 2: up/down, 4: wrap around
	private
	static
	int
	moveCursor( int cursor , int max , int keyCode , int mask )
	{
		if( keyCode == -2 && ( mask & 2 ) != 0 ||
		    keyCode == -4 && ( mask & 1 ) != 0 )
			if( cursor + 1 < max )
				cursor++;
			else
			if( ( mask & 4 ) != 0 )
				cursor= 0;
		
		if( keyCode == -1 && ( mask & 2 ) != 0 ||
		    keyCode == -3 && ( mask & 1 ) != 0 )
			if( cursor > 0 )
				cursor--;
			else
			if( ( mask & 4 ) != 0 )
				cursor= max - 1;

		return cursor;
	}
	

	protected
	final
	void
	keyPressed( int key )
	{
		int i;
		
		// keyMap holds byte pairs, from and to; the first match replaces the key. Only codes from
		// -128 to 127 can be remapped.
		if( this.keyMap != null )
			for( i= 0 ; i < this.keyMap.length ; i+= 2 )
				if( key == this.keyMap[ i ] )
				{
					key= this.keyMap[ i + 1 ];
					break;
				}
		
		
		// During the splash countdown a key does not register as held. Instead it cuts the
		// countdown to 7, 3 or 1, so three presses bring it to its last step.
		if( this.state == 0 && this.ticks > 1 )
		{
			if( this.ticks >= 8 ) this.ticks= 7;
			else
			if( this.ticks >= 4 ) this.ticks= 3;
			else
			this.ticks= 1;
			
		}else
		if( this.heldKey != key )
		{
			// A press while no key is held and the cooldown has run out marks a fresh press (-1),
			// which pollKey turns into the repeat delay. Otherwise the new key repeats without
			// delay.
			if( this.heldKey == 0 && this.repeaterCooldown <= 0 )
				this.repeatTimer= -1;
			else
			this.repeatTimer= 0;
			
			this.heldKey= key;
			this.releaseFlag= 0;
		}
	}
	
	protected
	final
	void
	keyReleased( int key )
	{
		if( this.heldKey != 0 )
		{
			// Only flagged here; the next pollKey clears the held key.
			this.releaseFlag= -1;
			
			// initialize cooldown
			if( this.repeaterCooldown <= 0 )
				this.repeaterCooldown= (2 * 4);
		}
	}
	

	

	// reads in an array of strings, shorts, ints, or bytes.
	// set length to 0 to have the length read from the stream.
	private static Object readArray(DataInputStream input , int length , int type) throws Exception
	{
		// Type 0 reads UTF strings, 1 ints, 2 shorts, 3 raw bytes. A count of 0 returns null
		// rather than an empty array, so callers must allow null. An unknown type also returns
		// null.
		int i;

		// get the length of the array
		if( length <= 0 )
			length= input.readShort();

		// read in the array
		if (length <= 0)
			return null;

		switch (type) {

		// the different arrays
		case 0: // string
		{
			final String retVal[];

			retVal = new String[length];
			for (i = 0; i < length; i++)
				retVal[i] = input.readUTF();

			return retVal;
		}

		case 1: // integer
		{
			final int retVal[];

			retVal = new int[length];
			for (i = 0; i < length; i++)
				retVal[i]= input.readInt();

			return retVal;
		}

		case 2: // short
		{
			final short retVal[];

			retVal = new short[length];
			for (i = 0; i < length; i++)
				retVal[i]= input.readShort();

			return retVal;
		}

		case 3: // byte
		{
			final byte retVal[];

			retVal = new byte[length];
			input.readFully(retVal);

			return retVal;
		}
		}

		return null;
	}

	protected
	final
	void
	paint( Graphics g )
	{
		int i;
		String temp;
		
		
		g.setFont( font );
		
		// state is 0 splash, 1 after page 1 is loaded, 100 main menu, 101 game, 2 help, 3 key
		// settings, 4 credits, 102 exit.
		switch( this.state )
		{
			case 0: // fall through
			
			case 1: // fall through
			
			case 100:
			{
				if( this.pageData.size() > 0 )
				{
					// ticks picks the frame, held at the last one once the animation has run out.
					i= ticks;
					
					if( i > frameCount( this.pageData ) - 1 )
						i= frameCount( this.pageData ) - 1;
					
					drawFrameFromVector(
						g , this.pageData,
						this.screenWidth / 2,
						this.screenHeight / 2,
						i, -1);
				}
				
				if( this.state == 100 )
				{
					drawFooter( g );
					break;
				}
				
				
				if( this.state == 0 )
					temp= formatString( this.getLine( this.texts[ 4 ], 0 ) ,
						new String[] { "" + ( this.ticks ) } );
				else
					temp= this.getLine( this.texts[ 4 ], 1 ) ;
				
				drawShadowText(
				temp ,
				2 , this.screenHeight - lineHeight ,
				g , 0x305030, 0xE0E0E0 );
				
			}break;
			
			case 2:
			{
				this.drawTextBox(
					g , 0 + 4 , 0 + 4 ,
					this.screenWidth - (4 * 2) ,
					this.screenHeight - (2 * 4) ,
					this.helpLines , this.selectedIndex , null );
				
				this.drawFrameFromVector(
					g , this.arrowSprites ,
					this.screenWidth - 4 , this.screenHeight - 1 ,
					1 , 2 );
				
			}break;
			
			case 4: // credit
			{
				int offsetY;
				String text[]= MouseCanvas.splitLines( this.texts[ 2 ] );
				short bounds[]= new short[] { 0 , 0 , 0 , 0 };
				
				
				g.setColor( 0x000000 );
				g.fillRect(
					0 , 0 ,
					this.screenWidth , this.screenHeight );
				
				
				this.vectorBounds( 0 , 0 , this.sprites , this.ticks , bounds );
				
				offsetY= 4 + bounds[3] - bounds[1] + text.length * this.lineHeight;
				// Content taller than the screen scrolls by selectedIndex rows; shorter content is
				// centred vertically.
				offsetY= ( offsetY > this.screenHeight )? ( -selectedIndex * this.lineHeight + 2 ) : ( this.screenHeight - offsetY ) / 2;
				
				this.drawFrameFromVector( g , this.sprites ,
					this.screenWidth / 2 , offsetY ,
					this.ticks , -1 );
				
				offsetY+= (bounds[3] - bounds[1] ) + 2;
				
				
				g.setColor( 0xFFFFE0 );
				
				for( i= 0 ; i < text.length ; i++ )
				{
					g.drawString(
						text[ i ] ,
						this.screenWidth / 2 , offsetY ,
						Graphics.TOP | Graphics.HCENTER  );
					
					offsetY+= this.lineHeight;
				}
				
				this.drawFrameFromVector(
					g , this.arrowSprites ,
					this.screenWidth - 1 , this.screenHeight - 1 ,
					1 , 2 );
				
				if( this.selectedIndex > 0 )
				this.drawFrameFromVector(
					g , this.arrowSprites ,
					this.screenWidth / 2 + 1 , this.screenHeight - 1 ,
					1 , 0 );
				
				if( this.selectedIndex + 1 < this.scrollMax )
				this.drawFrameFromVector(
					g , this.arrowSprites ,
					this.screenWidth / 2 - 1 , this.screenHeight - 1 ,
					1 , 3 );
				
			}break;
			
			case 101:
			{
				this.logic.paint( g );
				this.drawFooter( g );
				
			}break;
			
			case 3: //键值设置
			{
				// draw the key mappings screen
				this.drawKeySettings( g );
			}break;
			
			case 102:
			{
				g.setColor( 0 );
				g.fillRect( 0 , 0 , this.screenWidth , this.screenHeight );
				
				
				this.drawFrameFromVector(
				g , this.pageData ,
				this.screenWidth / 2 , this.screenHeight / 2 ,
				this.ticks , -1 );
			
				
				if( this.ticks < 5 )
				{
					g.setColor( 0x0D0D0D );
					g.fillRect(
					0 , this.screenHeight / 2 - 10 ,
					this.screenWidth , this.screenHeight / 2 + 10 );
					
					g.setColor( 0xDDDDDD );
					g.drawString(
					"感 谢 您 使 用" ,
					this.screenWidth / 2 , this.screenHeight / 2 ,
					Graphics.HCENTER | Graphics.TOP );
					
					g.drawString(
					"示 例 软 件 产 品" ,
					this.screenWidth / 2 , this.screenHeight / 2 + 20,
					Graphics.HCENTER | Graphics.TOP );
				}
			}break;
			
			default:
				break;
		}
		
		
		
		// Shown only while loadProgress is positive; updateImageRefs sets it to -1 when done. A
		// 60-pixel box at 55 fills 33 pixels.
		if( this.loadProgress > 0 && this.showProgress )
		{
			temp= this.getLine( this.texts[ 4 ], 1 );
			
			i= font.stringWidth( temp ) + 4;
			int x= this.screenWidth - i >> 1;
			int y= this.screenHeight - lineHeight - 16;
			
			drawBorderedRect( g , x , y ,
				i , lineHeight , 0xEBFFB4 );
			
			g.setColor( 0xBBCF84 );
			g.fillRect( x , y ,
				i * this.loadProgress / 100 , lineHeight );
			
			drawShadowText(
			temp ,
			x + 2 , y + 1 , g ,
			0x005F00 , 0xCFCFCF );
			
		}else
		if( this.textLines != null )
		{
			int markedBottom;
			int markedRight;
			
			
			final int x= ( this.screenWidth - this.dialogWidth ) / 2;
			final int y= this.dialogTop;
			markedBottom= y + this.listHeight;
			
			this.drawTextBox( g , x , y ,
				this.dialogWidth , this.listHeight ,
				this.textLines , this.selectedIndex , this.dialogImage );
			
			g.setClip( x , y , this.dialogWidth , this.listHeight );
			
			if( this.subItems != null )
			{
				int centerX= x + this.dialogWidth / 2;
				int pickerY= y + (this.textLines.length * this.lineHeight + 2);
				
				for( i= 0 ; i < this.subItems.length ; i++ )
				{
					if( pickerY >= markedBottom )
						break;
					
					temp= this.subItems[ i ];
					markedRight= font.stringWidth( temp ) / 2;
					
					drawShadowText(
						this.subItems[ i ] ,
						centerX - markedRight ,
						pickerY ,
						g ,
						( i == this.extraSelected )? 0x9200B1 : 0x700088 ,
						0xCFCFCF );
					
					
					if( i == this.extraSelected )
					{
						this.drawFrameFromVector( g , this.arrowSprites ,
							centerX - markedRight - 2 ,
							pickerY + this.lineHeight / 2  , 2 , 0 );
						
						this.drawFrameFromVector( g , this.arrowSprites ,
							centerX + markedRight + 2 ,
							pickerY + this.lineHeight / 2 , 2 , 1 );
					}
					pickerY+= this.lineHeight;
				}
			}
			
			
			g.setClip( 0 , 0 , this.screenWidth , this.screenHeight );
			
			String buttonTexts[]= MouseCanvas.splitLines( this.texts[ 5 ] );
			
			// With no buttons a blinking arrow is shown instead. It is visible in two of every
			// three 3-tick phases.
			if( ( this.buttonMask & ( 4 | 2 | 1 ) ) == 0 )
				if( ( this.ticks / 3 ) % 3 != 0 )
					this.drawFrameFromVector( g , this.arrowSprites ,
					this.screenWidth - 1, markedBottom + 2 ,
					1 , 3 );
			
			markedBottom-= 2;
			
			// Buttons 4 and 2 are drawn at the same right-hand spot; button 1 sits at the left.
			if( ( this.buttonMask & 4 ) == 4 )
				drawButton(
					- 8 + this.screenWidth , markedBottom ,
					g , buttonTexts[ 3 ] ,
					true ,
					0xDDF59D
				);
			
			if( ( this.buttonMask & 2 ) == 2 )
				drawButton(
					- 8 + this.screenWidth , markedBottom ,
					g , buttonTexts[ 1 ] ,
					true ,
					0xDDF59D
				);
			
			if( ( this.buttonMask & 1 ) == 1 )
				drawButton(
					8 , markedBottom ,
					g , buttonTexts[ 0 ] ,
					false ,
					0xDDF59D
				);
		}
		
		
		
		// Fills black bands wipeSize pixels wide every 10 pixels. Directions 1 and 3 give
		// horizontal bands from the top or bottom; 0 and 2 give vertical bands from the left or
		// right. On a 128-pixel side the bands start at 0, 10, ... 120, 13 in all, so a size of 10
		// covers the screen.
		if( this.wipeDirection >= 0 )
		{
			boolean run= true;
			int rect[]= new int[]{ 0 , 0 , 0 , 0 };
			int num= 0;
			
			
			while( run )
			{
				switch( this.wipeDirection )
				{
					case 1: // fall through
					case 3:
					{
						if( num + 10 >= this.screenHeight )
							run= false;
						
						rect[ 0 ]= 0;
						rect[ 1 ]= ( this.wipeDirection == 1 )? num : this.screenHeight - num - this.wipeSize;
						rect[ 2 ]= this.screenWidth;
						rect[ 3 ]= this.wipeSize;
					}break;
					
					default:
					{
						if( num + 10 >= this.screenWidth )
							run= false;
						
						rect[ 0 ]= ( this.wipeDirection == 0 )? num : this.screenWidth - num - this.wipeSize;
						rect[ 1 ]= 0;
						rect[ 2 ]= this.wipeSize;
						rect[ 3 ]= this.screenHeight;
						
					}break;
				}
				
				
				
				g.setColor( 0 );
				g.fillRect(
					rect[ 0 ] , rect[ 1 ] ,
					rect[ 2 ] , rect[ 3 ] );
				
				
				num+=10;
			}
			
		}
	}

	// loads a level, unloading the old one if one was loaded. returns if the
	// level number was valid
	// if keepImages is true, the images of the level are also loaded
	final boolean loadLevel(int number, Maze level, boolean keepImages) {
		// Returns false only for a level number outside table 5. A read failure part-way still
		// returns true, with the later fields left null or unset.
		DataInputStream input;

		// unload old level
		this.unloadLevel(level);

		// check for validity
		if (this.chunkOffsets[ 5 ] == null || number < 0 ||
			number >= this.chunkOffsets[ 5 ].length )
			return false;

		// open the file
		input= new DataInputStream(
		getClass().getResourceAsStream( this.dataPath ) );

		try {
			try {
				// Fields are read in file order, which must stay in step with the data file.
				input.skip(this.chunkOffsets[5][number]);

				// read in the level's name
				level.levelText = input.readUTF();

				// read in the images et al needed for the level
				level.spriteFrames = (short[]) readArray(input, 0, 2);

				// the level's first script block
				String strings[] = (String[]) readArray(input,
													   0, 0);
				// Read only to move the stream past it.
				readArray(input, 0, 1);

				// read in the layout data
				level.layoutParams = new byte[12];
				input.readFully(level.layoutParams);

				// read in the bit masks
				level.bitMasks = (int[]) readArray(input, 5, 1);

				// read in the sprite bits
				int count= input.readShort();
				if( count > 0)
					level.sprites= (short[]) readArray(input, count*2 , 2);

				// init board data arrays
				for (int i = 0; i < 2; ++i) {
					count= input.readShort();
					level.tileIds[i] = new byte[count];
					input.readFully(level.tileIds[i]);
				}

				// init the script data
				final short scriptLen = input.readShort();
				level.script = new String[scriptLen + 1][];

				// script[0] is the block read before the layout, followed by scriptLen more
				// blocks.
				level.script[0] = strings;
				for (int i = 0; i < scriptLen; i++)
					level.script[i + 1] = (String[]) readArray(input, 0,
								0);

				// the size of the map
				final byte sizeX = input.readByte();
				final byte sizeY = input.readByte();

				level.cells = new int[sizeY][];
				for (int i = 0; i < sizeY; i++)
					level.cells[i] = (int[]) readArray(input,
								sizeX, 1);

				// the size of the level
				level.screenPos[8] = (short) (sizeX * level.layoutParams[6] + sizeY
								* level.layoutParams[9]);
				level.screenPos[9] = (short) (sizeY * level.layoutParams[8] + sizeX
								* level.layoutParams[7]);
				level.screenPos[10] = sizeX;
				level.screenPos[11] = sizeY;
			}
			catch (Exception exception) {

			}

			// close the file
			input.close();

			// update the image references (so that the correct images will be
			// loaded)
			if (!keepImages)
				this.updateImageRefs(level.spriteFrames , 1);
			else
				this.updateImageRefs(level.spriteFrames , 3);
		}
		catch (Exception exception) {

		}

		return true;
	}

	// loads a page
	// if keepImages is true, the images of the page are also loaded
	final boolean loadPage(int pageNumber, Vector pageData, boolean keepImages) {
		final DataInputStream input;
		InputStream temp;
		short spriteFrames[] = null;

		// Unloading first lowers the old page's counts without a sync. Images shared with the new
		// page therefore keep a count above 0 and are never released and reloaded.
		this.unloadPage(pageData);

		// open data stream
		temp = getClass().getResourceAsStream(dataPath);
		input = new DataInputStream(temp);
		// stream in the data
		try {
			try {
				input.skip(this.chunkOffsets[4][pageNumber]);

				// read in the frameData list
				spriteFrames = (short[]) readArray(input, 0, 2);

				// read in the frame ids
				int fd[] = (int[]) readArray(input, 0, 1);

				// put the data in the pageData
				pageData.addElement(spriteFrames);
				pageData.addElement(fd);
			}
			catch (Exception e) {

			}
			// close the file
			input.close();

			// update the image references (so that the correct images will be
			// loaded)
			this.updateImageRefs(spriteFrames,
					(keepImages) ? 3 : 1);
		} catch (Exception e) {

		}

		return true;
	}

	// Updates the image reference counts: flag 1 increases them, otherwise
	// they are decreased. With flag 2, images without references are
	// released and missing referenced images are loaded.
	// indices may be null to make no changes to the counts.
	private void updateImageRefs(short[] indices, int flags) {
		int i, set, last;
		DataInputStream input;
		InputStream stream;

		// update the image references
		if (indices != null)
			for (i = 0; i < indices.length; i++) {
				set = indices[i];

				// check for validity
				if (set < 0 || set >= this.images.length)
					continue;

				// modify ref count based on flags
				if ((flags & 1) != 0)
					this.imageRefCounts[set]++;
				else
					this.imageRefCounts[set]--;
			}

		// update the data used and loads missing images and the like
		if ((flags & 2) != 0) {
			// The first pass drops images with no references and counts the ones that must be
			// loaded.
			set = 0;

			// update the image array (so that referenceless ones are removed)
			// and set the number of missing images
			for (i = 0; i < this.imageRefCounts.length; i++)
				if (this.imageRefCounts[i] <= 0)
					this.images[i] = null;
				else if (this.images[i] == null)
					set++;

			// load in all the missing images
			if (set > 0) {
				// first off, update the GUI
				if (this.state > 1) {
					this.loadProgress = 10;
					refresh();
				}

				// load all the validily referenced images
				last = 0;
				try {
					// setup all the things needed to load in the data
					stream = getClass().getResourceAsStream(this.imagePath);
					input = new DataInputStream(stream);
					byte[] buffer;

					// skip to the first image
					input.skipBytes(this.chunkOffsets[3][0]);

					// create image if necessary
					for (i = 0; i < this.imageRefCounts.length; i++) {
						if (this.imageRefCounts[i] > 0 && this.images[i] == null) {
							// get data length
							buffer = new byte[input.readShort()];

							// read the data into the buffer
							input.readFully(buffer);

							// create the image
							this.images[i] = Image.createImage(buffer, 0,
									buffer.length);

							// increase position
							last++;

							// update GUI
							if (this.state > 1) {
								// Progress runs from 10 to 100. With 4 images to load, the first
								// brings it to 10 + 90 * 1 / 4 = 32.
								this.loadProgress = (byte) (10 + 90 * last
										/ set);
								refresh();
							}

						} else {
							if (i + 1 < this.imageRefCounts.length)
								input.skipBytes(this.chunkOffsets[3][i + 1]
										- this.chunkOffsets[3][i]);
						}
					}

					// update GUI to say it's done loading
					if (this.loadProgress >= 0) {
						this.loadProgress = -1;
						refresh();
					}

					// close the file
					input.close();
				}
				catch (Exception exception) {

				}
			}
		}
	}

	public final
	void
	run(){
		// Splash of ten 500 ms steps, with ticks shown as the countdown. At 0, page 1 replaces
		// page 0 and the state becomes 1.
		ticks= 10;
		
		
		while( ticks > 0 )
		{
			ticks-= 1;
			
			if( ticks <= 0 )
			{
				this.loadPage( 1 , this.pageData , true );
				this.state= 1;
			}
			
			sleepMillis( 500 );
			refresh();
		}
		
		
		
		// Page 2 holds the arrows, corners and edges used by menus, dialogs and footers. Until it
		// is loaded, those draw nothing.
		this.loadPage( 2 , this.arrowSprites , true );
		
		ticks= 0;
		int frames= frameCount( this.pageData );
		// Plays page 1 once at 100 ms per frame; paint then holds its last frame.
		while( ticks < frames - 1 )
		{
			ticks++;
			sleepMillis( 100 );
			refresh();
		}
		
		
		// The help text is wrapped once to the text box width (screen minus 16), and the source
		// string is dropped.
		this.helpLines=
		wrapText(
				this.texts[ 3 ] ,
				MouseCanvas.screenWidth - (8 * 2) );
		
		this.texts[ 3 ]= null;
		
		this.logic= new Maze( this );
		this.state= 100;
		refresh();
		
		try
		{
			long start_time= System.currentTimeMillis();
			while( !this.stopped )
			{
				if( this.paused ) { sleepMillis( 50 ); }else
				{
					switch( this.state )
					{
					
					case 3:
					{
						onCommand( pollKey( false ) );
					}break;
					
					case 100:
					{
						// The main menu from texts[0] shows one item at a time, 10 pixels above
						// the bottom row, and cannot be cancelled.
						handleMenuSelection( runMenu( MouseCanvas.splitLines( this.texts[ 0 ]  ),
							1 , -1 , MouseCanvas.screenHeight - this.lineHeight * 1 - 10 , false ));
						this.resetInput();
					}break;
					
					case 101:
					{
						int key= pollKey( false );
						
						// A true result from update returns to the main menu.
						if( this.logic.update( key ) )
						{
							this.state= 100;
							break;
						}
						
						if( key != 0 )
						{
							switch( key )
							{
							// These keys open the in-game menu from texts[1], which may be
							// cancelled.
							case -9:
							case -6:
								handleMenuSelection( runMenu( MouseCanvas.splitLines( this.texts[ 1 ]  ),
								0 , -1 , -1 , true ));
								resetInput();
								break;
							}
						}
						
					}break;
					
					case 102:
					{
						this.loadPage( 3 , this.pageData , true );
						
						// Counts 8 half-second steps only once page 3 is in place. Any key ends
						// the wait at once.
						for( ticks= 8 ; ticks > 0 ; )
						{
							if( this.pageData.size() >= 2 )
								ticks-= 1;
							 
							sleepMillis( 500 );
							refresh();
							
							
							if( pollKey( false ) != 0 )
								ticks= 0;
						}
						
						stopped= true;
						CatMID.quit();
					}break;
					
					default:
						break;
					}
				}
				
				
				// Keeps each pass at least 50 ms: a pass that took 20 ms sleeps 30 more.
				long now= System.currentTimeMillis();
				if( now - start_time < 50L )
					Thread.sleep( 50L - ( now - start_time ) );
				
				start_time= System.currentTimeMillis();
				ticks++;
			}
			
		}catch( Exception exception ){
			exception.printStackTrace();
		}
	}

	
	final
	void
	playWipe( int direction )
	{
		this.wipeDirection= (byte) this.logic.randomInt( 4 );
		
		// A positive direction opens: the bands shrink from 9 pixels by direction per step, and
		// the wipe is turned off once they are gone. Otherwise the bands grow from 1 by -direction
		// per step until over 10, and the wipe stays drawn after return.
		if( direction > 0 )
		{
			this.wipeSize= 9;
			
			while( this.wipeSize >= 0 )
			{
				this.refresh();
				sleepMillis( 10 );
				this.wipeSize-= direction;
			}
			
			this.wipeDirection= -1;
			
		}else
		{
			this.wipeSize= 1;
			
			while( this.wipeSize <= 10 )
			{
				this.refresh();
				sleepMillis( 10 );
				
				this.wipeSize-= direction;
			}
		}
	}
	
	// runs a scrolling full-screen view until it is left, then switches
	// back to the given state
	private void runScrollView(final int scroll_y , final byte end_state )
	{
		// selectedIndex is the first line shown, from 0 to scroll_y - 1. Keys -5, -7 and -8 leave.
		// The screen is repainted only when a key arrives.
		int key;
		boolean run= true;
		this.scrollMax= scroll_y;
		this.selectedIndex= 0;
		this.ticks= 0;
		
		this.refresh();
		while( run )
		{
			// get the keys
			key= pollKey( false );
			
			if( key != 0 )
			{
				selectedIndex= moveCursor( this.selectedIndex ,
					scroll_y , key , 2 );
				
				switch( key )
				{
					case -8:
					case -7:
					case -5:
					{
						run= false;
						this.state= end_state;
						this.resetInput();
						
					}break;
				}
				this.refresh();
			}
			
			this.ticks++;
			sleepMillis( 50 );
		}
	}

	// sets the colour to the given colour with the tint added to each component
	private static void setShade(final Graphics graphics , final int colorChange , final int tint_index)
	{
		// The components come from the low byte up as blue, green, red, each shifted by tint and
		// clamped to 0-255. 0x0BC8F3 with -60 gives red 0, green 140, blue 183.
		int[] temp = { 0, 0, 0 };

		
		for( int i= 0 ; i < 3 ; i++ )
		{
			temp[ i ]= (colorChange >> ( i << 3 )) & 0xFF; // get the color
			temp[ i ]+= tint_index; // apply tint
			temp[ i ]= Math.min( 0xFF , Math.max( 0 , temp[ i ] ) ); // clamp
		}

		// the components are stored as blue, green, red
		graphics.setColor(temp[2], temp[1], temp[0]);
	}

	// shows a text dialog at the bottom of the screen and returns the pressed
	// button (1, 2 or 4), with the chosen sub item in the bits above 8
	private
	int
	runTextDialog(
	final String question ,
	int buttons , int seconds ,
	final String subItemsIn[],
	final int imageData[] )
	{
		int result;
		short[] boundsTemp;
		int width, height;
		int remaining;
		int elapsed;
		
		// determine the sizes of the dialog
		this.dialogWidth= (short) ( this.screenWidth - 8 );
		
		
		this.dialogImage= imageData;
		width= this.dialogWidth - (4 * 2);
		// Without an image the text area is at least two rows high. With an image, the image's
		// height replaces that minimum and its width is taken from the text width.
		height= (this.lineHeight * 2);
		
		if( this.dialogImage != null )
		{
			boundsTemp= new short[] { 0 , 0 , 0 , 0 };
			this.unionFrameBounds( 0 , 0 , this.dialogImage[ 0 ] , boundsTemp , -1 );
			width-= boundsTemp[ 2 ] - boundsTemp[ 0 ];
			height= boundsTemp[ 3 ] - boundsTemp[ 1 ];
		}
		
		this.buttonMask= (byte) buttons;
		
		this.textLines= wrapText( question , width );
		this.listHeight=
		(short) Math.max( this.textLines.length * this.lineHeight , height );
		
		if( (this.buttonMask & ( 4 | 2 | 1 )) != 0 )
			this.listHeight+= this.lineHeight + (2 * 4);
		
		if( subItemsIn != null )
		{
			this.subItems= subItemsIn;
			this.listHeight+= subItemsIn.length * this.lineHeight;
		}
		
		// A dialog taller than the screen minus 24 is capped and made scrollable. A 130-pixel
		// dialog on a 128-pixel screen with 13-pixel rows gives scrollMax (130 - 128 + 24) / 13 +
		// 2 = 4 and a height of 104.
		if( this.listHeight > this.screenHeight - 24 )
		{
			this.scrollMax= ( this.listHeight - this.screenHeight + 24) / this.lineHeight;
			this.listHeight= (short) ( this.screenHeight - (3 * 8) );
			this.scrollMax+= 2;
			
		}else
			this.scrollMax= 0;
		
		
		
		
		// loop variables
		result= 0;
		this.selectedIndex= 0;
		this.extraSelected= 0;
		
		int speed= 4;
		this.dialogTop= (short) this.screenHeight;
		
		// move into position
		remaining= this.screenHeight - this.listHeight - 4;
		// Slides the dialog up from the bottom edge, 4 pixels faster each frame. For a target of
		// 80 on a 128-pixel screen, the top goes 124, 116, 104, 88, 80.
		while( this.dialogTop > remaining )
		{
			this.dialogTop-= speed;
			if( this.dialogTop < remaining )
				this.dialogTop= (short) remaining;
			
			speed+= 4;
			this.refresh();
			sleepMillis( 10 );
		}
		
		// draw the dialog until it's done
		elapsed= 0;
		this.resetInput();
		
		while( result == 0 )
		{
			// get input
			
			final int key= pollKey( false );
			
			// adjust data based on parameters
			if( key != 0 )
			{
				// adjust item if tracking 
				if( subItemsIn != null )
					{
						// Sub items move with up and down and wrap around.
						this.extraSelected= (byte) moveCursor( this.extraSelected ,
							subItemsIn.length ,
							key , 2 | 4 );
						
						if( this.scrollMax > 0 )
						{
							remaining= subItemsIn.length - this.extraSelected;
							if( remaining > this.scrollMax - this.selectedIndex )
								this.selectedIndex++;
						}
					}else
					if( this.scrollMax > 0 )
						this.selectedIndex= moveCursor( this.selectedIndex ,
							this.scrollMax ,
							key , 2 );
				
				
				// check for input
				switch( key )
				{
				case -8: // fall through
				// Cancel keys give 4 with no buttons, else 2 when button 2 exists, else 4 when
				// button 4 exists. With only button 1 they do nothing.
				case -7:
				{
					// check if either button is present
					if( (this.buttonMask & ( 4 | 2 | 1 )) == 0 )
						result= 4;
					
					
					// check for button 2
					if( (this.buttonMask & 2) == 2 )
						result= 2;
					else
					
					// check for button 3
					if( (this.buttonMask & 4) == 4 )
						result= 4;
					
				}break;
				
				case -6: // fall through
				// Confirm keys give 1 with button 1, but button 4 wins when it is present. With no
				// buttons they give 4.
				case -5:
				{
					// check if either button is present
					if( (this.buttonMask & ( 4 | 2 | 1 )) == 0 )
						result= 4;
					
					
					// check for button 1
					if( (this.buttonMask & 1) == 1 )
						result= 1;
					
					
					// check for button 3
					if( (this.buttonMask & 4) == 4 )
						result= 4;
					
				}break;
				}
			}
			
			this.refresh();
			sleepMillis( 50 );
			
			
			elapsed++;
			this.ticks++;
			
			// The timeout result is 1, and only for dialogs with button 4 or a mask of exactly 0.
			if( seconds > 0 && elapsed > seconds &&
				( ( this.buttonMask & 4 ) == 4 || this.buttonMask == 0 ) )
				result= 1;
		}
		
		this.resetInput();
		
		
		
		// clear buffer and end
		
		this.dialogImage= null;
		
		// The chosen sub item goes into the bits above 8: button 1 with sub item 2 returns 0x201.
		if( this.subItems != null )
			result|= this.extraSelected << 8;
		
		this.textLines= null;
		this.subItems= null;
		
		if( ( buttons & 8 ) != 0 )
			refresh();
		
		return result;
	}
	
	protected
	final
	void
	showNotify()
	{
		this.paused= false;
	}
	
	final
	void
	refresh()
	{
		// serviceRepaints waits until the paint has run, so the blocking loops show each step.
		this.repaint();
		this.serviceRepaints();
	}
	
	final
	void
	sleepMillis( int millis )
	{
		try
		{
			Thread.sleep( millis );
		}catch( Exception exception )
		{
		}
	}

	
	
	
	private
	String[]
	wrapText( final String question , final int width )
	{
		// Breaks at '\n' and wherever the next character would make the line wider than width
		// pixels.
		int i, k, length;
		Vector vector;
		char c;
		String line;
		
		
		vector= new Vector();
		line= "";
		length= question.length();
		for( i= 0 ; i < length; i++ )
		{
			c= question.charAt( i );
			
			if( c == '\n' )
			{
				vector.addElement( line );
				line= "";
			}else
			{
				String temp;
				temp= line + c;
				
				if( this.font.stringWidth( temp ) > width )
				{
					// move a latin word to the next line as a whole
					if( c >= 'A' && c <= 'z' )
					{
						// When the overflowing character is in 'A'..'z', this walks back to the
						// character before the word and cuts the partial word from the line, so
						// the word moves whole. "hello wor" plus 'l' ends the line as "hello"; the
						// next line starts from the space, and scanning resumes at 'w'.
						k= 0;
						do
						{
							i--;
							c= question.charAt( i );
							k++;
						}while( c >= 'A' && c <= 'z' );
						line= line.substring( 0 , line.length() - k );
					}
					
					vector.addElement( line );
					line= c + "";
				}else
				line= temp;
			}
		}
		
		
		
		if( line.length() > 0 )
			vector.addElement( line );
		
	
		
		// create the array
		String[] newList= new String[ vector.size() ];
		for( i= 0 ; i < vector.size() ; i++ )
			newList[ i ]= (String) vector.elementAt( i );
		
		vector.removeAllElements();
		
		// finally, return the list
		return newList;
	}
	
	static
	String[]
	splitLines( String text )
	{
		// Splits at '\n' only, without measuring. The result always holds at least one element:
		// the text after the last break.
		int i;
		Vector list= new Vector();
		
		while( ( i= text.indexOf( '\n' ) ) >= 0 )
		{
			list.addElement( text.substring( 0 , i ) );
			text= text.substring( i + 1 );
		}
		
		list.addElement( text );
		
		// create the array
		String[] newList= new String[ list.size() ];
		for( i= 0 ; i < list.size() ; i++ )
			newList[ i ]= (String) list.elementAt( i );
		
		list.removeAllElements();
		
		// finally, return the list
		return newList;
	}
	
	private
	static
	String
	keyName( int key )
	{
		String name= "通话键";
		
		switch( key )
		{
			case KEY_NUM0: // fall through
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9: name= "数字" + ( key - KEY_NUM0 );
				break;
				
			case -1: name= "上";
				 break;
			case -2: name= "下"; 
				break;
			case -3: name= "左";
				break;
			case -4: name= "右";
				break;
				
			
			case -6: name= "左软键";
				break;
			case -7: name= "右软键";
				break;
			case KEY_STAR: name= "*";
				break;
			case KEY_POUND: name= "#";
				break;
			case -9: name= "菜单键";
				break;
		}
		
		
		return name;
	}
	
}
