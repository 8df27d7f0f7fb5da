// Writes the resources the game loads into src/main/resources: the data pack /mouse2.png (texts,
// sprites, animations, pages, levels), the image pack /mouse2img.png, the sound /s0.wav and the
// music /s1.mid to /s3.mid. The art is flat-colour placeholders and the sounds are silent.
// Run from the project root: java tools/MakeData.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
	static final int W = 176, H = 220, CELL = 24;
	static final File OUT = new File("src/main/resources");

	// Image 0 holds the small sprites, image 1 the full-screen pictures.
	static final BufferedImage sheet = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
	static final BufferedImage backs = new BufferedImage(4 * W, 2 * H, BufferedImage.TYPE_INT_RGB);
	static int packX, packY, packRow, backCount;

	// Each sprite: image, source x, source y, transform, width, height.
	static final List<int[]> sprites = new ArrayList<>();
	static final List<int[]> frameSets = new ArrayList<>();
	static final List<Integer> animIds = new ArrayList<>();
	static final List<int[][]> anims = new ArrayList<>();

	// --- sprites -----------------------------------------------------------------------------

	static int sprite(int image, int x, int y, int transform, int w, int h) {
		sprites.add(new int[] { image, x, y, transform, w, h });
		return sprites.size() - 1;
	}

	/** Reserves a w x h place on the sprite sheet and returns its painter. */
	static Graphics2D place(int w, int h) {
		if (packX + w > sheet.getWidth()) {
			packX = 0;
			packY += packRow + 1;
			packRow = 0;
		}
		Graphics2D g = sheet.createGraphics();
		g.translate(packX, packY);
		lastX = packX;
		lastY = packY;
		packX += w + 1;
		packRow = Math.max(packRow, h);
		return g;
	}

	static int lastX, lastY;

	static int box(int w, int h, Color fill, Color edge) {
		Graphics2D g = place(w, h);
		g.setColor(fill);
		g.fillRect(0, 0, w, h);
		g.setColor(edge);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		return sprite(0, lastX, lastY, 0, w, h);
	}

	/** A right-facing figure: body, head on the right, legs apart or together. */
	static int figure(Color body, Color head, int legs, boolean lying) {
		int w = lying ? 22 : 20, h = lying ? 12 : 22;
		Graphics2D g = place(w, h);
		g.setColor(body);
		if (lying) {
			g.fillRect(0, 4, 16, 8);
			g.setColor(head);
			g.fillRect(14, 0, 8, 8);
		} else {
			g.fillRect(2, 8, 14, 10);
			g.fillRect(3 - legs, 18, 3, 4);
			g.fillRect(12 + legs, 18, 3, 4);
			g.setColor(head);
			g.fillRect(10, 0, 10, 10);
			g.setColor(Color.BLACK);
			g.fillRect(16, 3, 2, 2);
		}
		g.dispose();
		return sprite(0, lastX, lastY, 0, w, h);
	}

	static int mirror(int s) {
		int[] o = sprites.get(s);
		return sprite(o[0], o[1], o[2], 4, o[4], o[5]);
	}

	static int back(Color c, Color band) {
		int x = (backCount % 4) * W, y = (backCount / 4) * H;
		backCount++;
		Graphics2D g = backs.createGraphics();
		g.setColor(c);
		g.fillRect(x, y, W, H);
		g.setColor(band);
		g.fillRect(x, y + H - 30, W, 30);
		g.dispose();
		return sprite(1, x, y, 0, W, H);
	}

	// --- frames and animations ---------------------------------------------------------------

	static int part(int s, int dx, int dy) {
		return s << 20 | (dx + 512) << 10 | (dy + 512);
	}

	static int f(int s) {
		return part(s, 0, 0);
	}

	static int set(int... parts) {
		frameSets.add(parts);
		return 0x80000000 | (frameSets.size() - 1);
	}

	static int anim(int id, int[]... rows) {
		animIds.add(id);
		anims.add(rows);
		return anims.size() - 1;
	}

	/** Packs the id of an actor: frame delay, kind, step, half width, half height. */
	static int id(int delay, int kind, int step, int halfW, int halfH) {
		return delay | kind << 4 | step << 10 | halfW << 16 | halfH << 24;
	}

	static int[] row(int... frames) {
		return frames;
	}

	// --- texts --------------------------------------------------------------------------------

	static final String[] TEXTS = {
		"继续游戏\n新游戏\n游戏帮助\n按键设置\n关于\n退出",
		"重新开始本关\n游戏帮助\n按键设置\n保存并返回",
		"小猫推骨牌\n版本 1.0\n——\n策划\n示例工作室\n程序\n示例工作室\n美术\n占位图片\n音乐\n无声占位\n测试\n示例工作室\n——\n谢谢您的支持",
		"游戏目标：推倒所有骨牌，并且让机关骨牌最后倒下，出口的门就会打开，走进门即可过关。\n"
			+ "方向键：左右走动，上下爬梯子。\n数字1：靠住身边的骨牌，再按1推倒它。\n"
			+ "数字3：背起脚下的骨牌，再按3放下。\n数字5：切换主角。\n左软键：游戏菜单。\n"
			+ "右软键：观察地图，方向键移动视野。\n*键：跳过片头和片尾。\n"
			+ "骨牌：普通骨牌、挡板（把骨牌弹回）、翻滚骨牌、消失骨牌（带走脚下的地板）、"
			+ "搭桥骨牌（填平空洞）、上升骨牌、机关骨牌。\n小心巡逻的守卫！",
		"请稍候 %0\n载入中…\n没有存档，开始新游戏\n无法开始游戏\n游戏已保存\n保存失败",
		"是\n否\n取消\n确定",
		"读取存档吗？",
		"先保存游戏吗？",
		"提示",
		"第%0关不存在"
	};

	// --- levels -------------------------------------------------------------------------------

	// Map characters: '#' floor or wall, '=' stone wall, ':' marked floor tile (passable), ','
	// grass (passable), 'H' ladder; 'C' and 'D' the two cats, 'G' the guard, 'E' the exit door;
	// dominoes by kind: '1' standard, '2' stopper, '3' tumbler, '4' vanisher, '5' bridger,
	// '6' trigger, '7' ascender, '8' standard of the second kind.
	static final String ACTOR_CHARS = "CDG18623457"; // actor codes 1 to 11; 12 is the door
	static int[] actorAnims;
	static int ladderAnim;
	static int[] terrainSprites = new int[4];

	static byte[] level(String page, String[] script, String[] rows, int[] tiles1) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeUTF(page);
		o.writeShort(1);
		o.writeShort(0);
		o.writeShort(script.length);
		for (String s : script)
			o.writeUTF(s);
		o.writeShort(0);
		// layout 0, field shifts 0, 4, 8, 16, 24, projection 24/0/24/0, tiles 24 x 24
		o.write(new byte[] { 0, 0, 4, 8, 16, 24, CELL, 0, CELL, 0, CELL, CELL });
		for (int mask : new int[] { 15, 15, 63, 255, 0 })
			o.writeInt(mask);
		o.writeShort(terrainSprites.length);
		for (int s : terrainSprites) {
			o.writeShort(s);
			o.writeShort(0);
		}
		o.writeShort(1);
		o.writeByte(ladderAnim);
		o.writeShort(tiles1.length);
		for (int t : tiles1)
			o.writeByte(t);
		o.writeShort(0);
		o.writeByte(rows[0].length());
		o.writeByte(rows.length);
		for (String r : rows) {
			if (r.length() != rows[0].length())
				throw new IllegalArgumentException("ragged map row: " + r);
			for (char c : r.toCharArray())
				o.writeInt(cell(c));
		}
		return bytes.toByteArray();
	}

	static int cell(char c) {
		switch (c) {
		case '.': return 0;
		case '#': return 1;
		case ':': return 2;
		case ',': return 3;
		case '=': return 4;
		case 'H': return 1 << 4;
		case 'E': return 12 << 8;
		}
		int code = ACTOR_CHARS.indexOf(c);
		if (code < 0)
			throw new IllegalArgumentException("unknown map character " + c);
		return (code + 1) << 8;
	}

	/** A playable level's script block 0: starts, opening, failure and success, lines, hints. */
	static String[] play(String starts, String open, String fail, String win, String hints) {
		List<String> s = new ArrayList<>();
		s.add(starts);
		s.add("4\n4");
		s.add("5\n5");
		s.add("6\n6");
		s.add(open);
		s.add(fail);
		s.add(win);
		if (hints != null)
			s.add(hints);
		return s.toArray(new String[0]);
	}

	static final String FAIL = "1哎呀，失败了，再来一次吧！";
	static final String WIN = "2太棒了，我们去下一关！";

	static final String LESSON = String.join("\n",
		"1欢迎来到练习关！",
		"1目标是推倒所有骨牌。",
		"1机关骨牌（粉色）必须最后倒下。",
		"1用方向键左右走动。",
		"1这块彩色地板只是装饰。",
		"1再按一次1键就能推倒骨牌。",
		"1你正站在一块骨牌上。",
		"1按3键可以把它背起来。",
		"1背起来了！",
		"1走到空位再按3键放下。",
		"1这是第二种普通骨牌。",
		"1往右走，去看看骨牌。",
		"1机关倒下了，出口的门打开了！",
		"1走进门就能过关。",
		"1如果失败了，关卡会重新开始。",
		"1随时可以按左软键打开菜单。",
		"1菜单里可以重新开始本关。",
		"1祝你好运！");

	// Each playable level: background page, cats' start directions, opening line, hints (or
	// null), then the map rows.
	static final String[][] PLAYABLE = {
		// 2: the lesson; carry the spare (3,4) into the gap (6,4), then push (5,4) from (4,4)
		{ "5", "1", "1这里是练习关，跟着提示走吧。", LESSON,
			"..........", "..........", "..........", "..........", "C.:1.1.86E", "##########" },
		// 3: a straight chain
		{ "6", "1", "1把骨牌一口气推倒吧。", null,
			"..........", "..........", ".C.1116.E.", "##########" },
		// 4: climb the ladder, lean on (3,1) from (2,1); then drop from (8,1) to the door
		{ "7", "1", "1爬上梯子去推骨牌。", "1按上键爬梯子。\n1这是第二种普通骨牌。",
			"..........", "..H1186...", "..H#####..", "..H.......", "C.H......E", "##########" },
		// 5: push to the left, then pass over the trigger's place on the way to the door
		{ "8", "0", "1这次从右边往左推。", "1机关骨牌必须最后倒下。",
			"..........", "..........", "E..6111C..", "##########" },
		// 6: stand on (3,2) and lean to the right: the stopper sends the chain back
		{ "9", "0", "1挡板会把骨牌弹回来。", null,
			"..........", "..........", "..6112..CE", "##########" },
		// 7: the tumbler crosses a gap
		{ "5", "1", "1翻滚骨牌倒下后还会站起来。", null,
			"..........", "..........", "C3.6...E..", "##########" },
		// 8: the vanisher takes the floor away and the chain goes on below
		{ "6", "1", "1消失骨牌会带走脚下的地板。", null,
			"..........", "C.14......", "####......", "..........", "....116.E.", "##########" },
		// 9: the boss level: its guard shows at the end
		{ "7", "1", "3哼，看你能不能过这一关。", "1守卫就在附近，快点过关！",
			"..........", "..........", "C.11116.GE", "##########" },
		// 10: two cats; only the second one reaches the chain
		{ "8", "1\n1", "1按5键切换到另一只小猫。", null,
			"..............", "C..=..........", "====..........", "..............", "......D.1116.E",
			"##############" },
		// 11: the bridger fills the gap and the tumbler rolls over it
		{ "9", "1", "1搭桥骨牌会填平空洞。", "1让翻滚骨牌滚过桥去。",
			"..........", "..........", "C35.6...E.", "###.######" },
		// 12: the ascender rises to the ceiling and pushes the upper chain
		{ "5", "1", "1上升骨牌会往上升。", null,
			"..........", "..#######.", "...1116...", "...#####..", "..........", "C17......E", "##########" },
		// 13: a guard walks its platform; keep away from it
		{ "6", "1", "1别碰到巡逻的守卫。", null,
			"..........", "..........", "CE1116..G.", "======####" },
		// 14: two gaps to mend with two spares
		{ "7", "1", "1有两个空位要补上。", null,
			"...........", "...........", "C18.1.1.6.E", "###########" },
		// 15: drop onto (7,2) and lean to the right: the stopper sends the long chain back
		{ "8", "1", "1挡板后面还有骨牌。", null,
			"..........", ".......C..", "E.61111182", "##########" },
		// 16: carry a domino up the ladder into the gap (4,1)
		{ "9", "1", "1把骨牌背上楼去。", null,
			"..........", "..H1.86..E", "..H#######", "..H.......", "C1H.......", "##########" },
		// 17: two cats and a guard on the platform beside the first one
		{ "5", "1\n1", "1两只小猫要互相帮忙。", null,
			"..........", "C..=....G.", "====.#####", "..........", "..D.1116.E", "##########" },
		// 18: the portal: the door shows from the start
		{ "6", "1", "1传送门已经出现了。", "1推倒骨牌，传送门就会打开。",
			".......", ".......", "C1116.E", "#######" },
		// 19: the last level: vanisher, drop, tumbler
		{ "7", "1", "1最后一关了，加油！", "1用上学过的所有本领。",
			"..........", "C14.......", "###.......", "..........", "...3.6..E.", "##########" },
	};

	// --- sounds ---------------------------------------------------------------------------------

	static byte[] wav() throws IOException {
		int n = 1600;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("RIFF");
		o.writeInt(Integer.reverseBytes(36 + n));
		o.writeBytes("WAVEfmt ");
		o.writeInt(Integer.reverseBytes(16));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeInt(Integer.reverseBytes(8000));
		o.writeShort(Short.reverseBytes((short) 1));
		o.writeShort(Short.reverseBytes((short) 8));
		o.writeBytes("data");
		o.writeInt(Integer.reverseBytes(n));
		for (int i = 0; i < n; i++)
			o.writeByte(128);
		return b.toByteArray();
	}

	/** Silent music whose end of track lies about 388 hours ahead. */
	static byte[] midi() throws IOException {
		byte[] track = { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, (byte) 0xFF, 0x2F, 0 };
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		o.writeShort(96);
		o.writeBytes("MTrk");
		o.writeInt(track.length);
		o.write(track);
		return b.toByteArray();
	}

	// --- the pack ---------------------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		// UI parts: corners, edges, icons and menu arrows
		Color frame = new Color(0x6B8E23);
		int corner = box(6, 6, frame, frame.darker());
		int edgeH = box(10, 3, frame, frame);
		int edgeV = box(3, 8, frame, frame);
		int[] icons = new int[5];
		Color[] iconColors = { new Color(0x2E8B57), new Color(0x1E90FF), new Color(0xCD5C5C),
			new Color(0xDAA520), new Color(0x9932CC) };
		for (int i = 0; i < icons.length; i++)
			icons[i] = box(10, 10, iconColors[i], Color.WHITE);
		int arrow = box(4, 7, new Color(0xC40000), new Color(0x800000));

		// terrain: 1 floor, 2 marked tile, 3 grass, 4 stone
		terrainSprites[0] = box(CELL, CELL, new Color(0x8B5A2B), new Color(0x5C3A1A));
		terrainSprites[1] = box(CELL, CELL, new Color(0x40E0D0), new Color(0x20A090));
		terrainSprites[2] = box(CELL, CELL, new Color(0x6FBF4F), new Color(0x4F9F2F));
		terrainSprites[3] = box(CELL, CELL, new Color(0x808080), new Color(0x505050));

		// pictures
		int splash = back(new Color(0x204060), new Color(0xE0E0E0));
		int title = back(new Color(0xF4D35E), new Color(0xEE964B));
		int exit = back(new Color(0x101030), new Color(0x303060));
		int[] levelBacks = { back(new Color(0xBFE3F0), new Color(0x9CC3D0)),
			back(new Color(0xF0E0BF), new Color(0xD0C09C)), back(new Color(0xD8F0BF), new Color(0xB8D09C)),
			back(new Color(0xF0C8D8), new Color(0xD0A8B8)), back(new Color(0xD0D0F0), new Color(0xB0B0D0)) };
		int about = box(64, 48, new Color(0xFFA500), new Color(0x804000));
		int[] logo = new int[4];
		for (int i = 0; i < logo.length; i++)
			logo[i] = box(40 + 30 * i, 16, new Color(0xE4572E), Color.WHITE);

		// sprites of the actors, the title pieces, the door and the ladder
		Color[][] catColors = { { new Color(0xFF8C00), new Color(0xFFB347) }, { new Color(0x708090), new Color(0xA9B8C8) } };
		int[][] catRows = new int[2][];
		for (int c = 0; c < 2; c++)
			catRows[c] = catSprites(catColors[c][0], catColors[c][1]);
		Color guardBody = new Color(0xB22222), guardHead = new Color(0xFF6347);
		int gA = figure(guardBody, guardHead, 0, false), gB = figure(guardBody, guardHead, 2, false);
		int gAL = mirror(gA), gBL = mirror(gB);
		int doorShut = box(20, 24, new Color(0x8B4513), new Color(0x3E1F00));
		int doorHalf = box(12, 24, new Color(0x5B2D0B), new Color(0x3E1F00));
		int doorOpen = box(20, 24, Color.BLACK, new Color(0x3E1F00));
		Graphics2D lg = place(CELL, CELL);
		lg.setColor(new Color(0xA0522D));
		lg.fillRect(3, 0, 3, CELL);
		lg.fillRect(18, 0, 3, CELL);
		for (int y = 3; y < CELL; y += 6)
			lg.fillRect(3, y, 18, 2);
		lg.dispose();
		int ladder = sprite(0, lastX, lastY, 0, CELL, CELL);
		int star = box(12, 12, Color.YELLOW, Color.ORANGE);

		// animations 0 to 2: the cats (kind = actor code 1 and 2) and the guard (kind 3)
		int[] cats = { catAnim(1, catRows[0]), catAnim(2, catRows[1]) };
		int guard = anim(id(2, 3, 3, 8, 8),
			row(f(gAL), f(gBL), f(gAL), f(gBL), f(gAL), f(gBL), f(gAL), f(gBL)),
			row(f(gA), f(gB), f(gA), f(gB), f(gA), f(gB), f(gA), f(gB)),
			row(f(gA), f(gAL), f(gA), f(gAL)), row(f(gA)));
		// 3: the title's first animation; 4: the exit door (latent, opening); 5: the ladder
		int titleA = anim(0, row(f(logo[0]), f(logo[1]), f(logo[2]), f(logo[3])));
		int door = anim(id(2, 0, 0, 8, 8), row(f(doorShut)), row(f(doorShut), f(doorHalf), f(doorOpen), f(doorOpen)));
		ladderAnim = anim(0, row(f(ladder)));
		// 6 and 7: the title's later animations, 7 with two rows
		int titleB = anim(0, row(f(star), set(part(star, -8, 0), part(star, 8, 0)),
			set(part(star, -16, 0), f(star), part(star, 16, 0))));
		int titleC = anim(0, row(f(logo[3]), f(about)), row(f(logo[2]), f(logo[3]), f(star)));

		// 8 to 15: dominoes of kinds 1 to 8
		Color[] kindColors = { new Color(0xF5F5F5), new Color(0x333333), new Color(0x3CB371), new Color(0x87CEFA),
			new Color(0xDEB887), new Color(0xFF1493), new Color(0xFFD700), new Color(0xE0E0FF) };
		int[] dominoes = new int[8];
		for (int k = 0; k < 8; k++)
			dominoes[k] = dominoAnim(k + 1, kindColors[k]);

		// 16: the title's caption plate; 17 and 18: its walkers (row 1 walking, row 0 arrived)
		int titleLogo = anim(0, row(f(logo[3])));
		int[][] cat1 = anims.get(cats[0]), cat2 = anims.get(cats[1]);
		int walkerA = anim(0, row(cat1[0][0]), cat1[6]);
		int walkerB = anim(0, row(cat2[1][0]), cat2[7]);
		// 19 to 21: the credits' pictures; 22: the credits' end animation
		int[] credits = new int[3];
		for (int i = 0; i < 3; i++)
			credits[i] = anim(0, row(f(box(40, 24, iconColors[i], Color.WHITE))));
		int end = anim(0, row(f(logo[0]), f(logo[1]), f(logo[2]), f(logo[3]), f(about)));
		if (titleA != 3 || titleB != 6 || titleC != 7 || dominoes[0] != 8 || end != 22)
			throw new IllegalStateException("animation numbering");

		actorAnims = new int[] { cats[0], cats[1], guard, dominoes[0], dominoes[7], dominoes[5], dominoes[1],
			dominoes[2], dominoes[3], dominoes[4], dominoes[6], door };

		// pages
		List<byte[]> pages = new ArrayList<>();
		pages.add(page(new int[] { 1 }, f(splash)));
		pages.add(page(new int[] { 0, 1 }, set(f(title), part(logo[0], 0, -40)), set(f(title), part(logo[1], 0, -40)),
			set(f(title), part(logo[2], 0, -40)), set(f(title), part(logo[3], 0, -40))));
		pages.add(page(new int[] { 0 },
			set(part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0), part(corner, 0, 0),
				part(edgeH, 5, 0), part(edgeV, 0, 4), part(edgeH, 5, -4), part(edgeV, -4, 4)),
			set(part(icons[0], 5, -5), part(icons[1], 5, -5), part(icons[2], -5, -5), part(icons[3], -5, -5),
				part(icons[4], -5, -5)),
			set(part(arrow, -2, 0), mirrorPart(arrow, 2, 0))));
		pages.add(page(new int[] { 1 }, f(exit)));
		pages.add(page(new int[] { 0 }, f(about)));
		for (int b : levelBacks)
			pages.add(page(new int[] { 1 }, f(b)));

		// levels
		List<byte[]> levels = new ArrayList<>();
		levels.add(level("5", new String[] { "1\n1", "-1\n0", "4\n4", "4\n6",
			"1今天天气真好，我们出去玩吧。", "2好啊，我先走一步！", "2在前面等你哦！" },
			new String[] { "........", "........", "C.D.....", "########" }, actorAnims));
		levels.add(level("5", new String[] { "小猫推骨牌\n一推全倒\n开始冒险" },
			new String[] { "." }, new int[] { titleLogo, titleA, walkerA, walkerB, titleB, titleC }));
		for (String[] l : PLAYABLE) {
			String[] rows = new String[l.length - 4];
			System.arraycopy(l, 4, rows, 0, rows.length);
			levels.add(level(l[0], play(l[1], l[2], FAIL, WIN, l[3]), rows, actorAnims));
		}
		levels.add(level("5", new String[] { "制作\n示例工作室", "美术\n占位图片", "谢谢游玩\n再见" },
			new String[] { "." }, new int[] { credits[0], credits[1], credits[2], end }));

		write(pages, levels);
	}


	/** Sprites of a cat: walk A and B, climb, lean, push, dead; then their left-facing mirrors. */
	static int[] catSprites(Color body, Color head) {
		int walkA = figure(body, head, 0, false), walkB = figure(body, head, 2, false);
		int climb = box(16, 22, body, head), lean = figure(body.darker(), head, 1, false);
		int push = figure(body.darker().darker(), head, 2, false), dead = figure(Color.GRAY, head, 0, true);
		return new int[] { walkA, walkB, climb, lean, push, dead, mirror(walkA), mirror(walkB), mirror(lean),
			mirror(push), mirror(dead) };
	}

	/** The 18 rows of Cat.setState: stand, hold, move, hold and move, lean, push, die. */
	static int catAnim(int code, int[] s) {
		int[] left = { f(s[6]), f(s[7]), f(s[6]), f(s[7]) }, right = { f(s[0]), f(s[1]), f(s[0]), f(s[1]) };
		int[] climb = { f(s[2]), f(s[2]), f(s[2]), f(s[2]) };
		return anim(id(1, code, 6, 8, 8),
			row(f(s[6]), f(s[6])), row(f(s[0]), f(s[0])), row(f(s[2]), f(s[2])),
			row(f(s[6]), f(s[6])), row(f(s[0]), f(s[0])), row(f(s[2]), f(s[2])),
			left, right, climb, left, right, climb,
			row(f(s[8]), f(s[8])), row(f(s[3]), f(s[3])),
			row(f(s[9]), f(s[9]), f(s[9]), f(s[9])), row(f(s[4]), f(s[4]), f(s[4]), f(s[4])),
			row(f(s[10]), f(s[10]), f(s[10]), f(s[10])), row(f(s[5]), f(s[5]), f(s[5]), f(s[5])));
	}

	/**
	 * The 13 rows of Mouse.setAction: 0 standing (frames 1 to 3 carried), 1 vanishing, 2 and 3
	 * leaning, 4 and 5 falling over (a fallen domino shows frame 0, so both frames lie), 6 and 7
	 * lying, 8 and 9 dropping, 10 falling straight, 11 and 12 getting up.
	 */
	static int dominoAnim(int kind, Color c) {
		Color e = Color.BLACK;
		int stand = box(8, 20, c, e), lean = box(12, 18, c, e), lying = box(20, 8, c, e);
		int held = box(6, 12, c, e), small = box(6, 10, c.brighter(), e);
		int leanL = mirror(lean);
		int lieL = part(lying, -6, 6), lieR = part(lying, 6, 6), flat = part(lying, 0, 6);
		return anim(id(2, kind, 0, 0, 0),
			row(f(stand), part(held, -6, -2), part(held, 6, -2), part(held, 0, 4)),
			row(f(stand), f(small), part(small, 0, 4)),
			row(f(stand), f(leanL)), row(f(stand), f(lean)),
			row(part(lying, -6, 3), lieL), row(part(lying, 6, 3), lieR),
			row(part(lying, 6, 6)), row(part(lying, -6, 6)),
			row(flat, flat), row(flat, flat),
			row(f(stand), f(stand)),
			row(lieR, f(lean), f(stand)), row(lieL, f(leanL), f(stand)));
	}

	static int mirrorPart(int s, int dx, int dy) {
		return part(mirror(s), dx, dy);
	}

	static byte[] page(int[] images, int... frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(images.length);
		for (int i : images)
			o.writeShort(i);
		o.writeShort(frames.length);
		for (int fr : frames)
			o.writeInt(fr);
		return bytes.toByteArray();
	}

	static void write(List<byte[]> pages, List<byte[]> levels) throws IOException {
		OUT.mkdirs();
		byte[][] images = { png(sheet), png(backs) };
		ByteArrayOutputStream imagePack = new ByteArrayOutputStream();
		DataOutputStream ip = new DataOutputStream(imagePack);
		int[] imageOffsets = new int[images.length];
		for (int i = 0; i < images.length; i++) {
			imageOffsets[i] = ip.size();
			ip.writeShort(images[i].length);
			ip.write(images[i]);
		}
		write("mouse2img.png", imagePack.toByteArray());

		ByteArrayOutputStream mainBytes = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(mainBytes);
		m.writeUTF("mouse2");
		m.writeShort(TEXTS.length);
		for (String t : TEXTS)
			m.writeUTF(t);
		m.writeShort(0);
		m.writeShort(sprites.size());
		for (int[] s : sprites) {
			m.writeInt(s[0] << 24 | (s[1] + 2048) << 12 | (s[2] + 2048));
			m.writeInt(s[3] << 24 | s[4] << 12 | s[5]);
		}
		m.writeShort(frameSets.size());
		for (int[] fs : frameSets) {
			m.writeShort(fs.length);
			for (int p : fs)
				m.writeInt(p);
		}
		m.writeByte(anims.size());
		for (int a = 0; a < anims.size(); a++) {
			m.writeInt(animIds.get(a));
			m.writeByte(anims.get(a).length);
			for (int[] r : anims.get(a)) {
				m.writeShort(r.length);
				for (int fr : r)
					m.writeInt(fr);
			}
		}
		m.writeByte(0);
		m.writeShort(W);
		m.writeShort(H);
		m.writeByte(0);

		// header: 6 tables, of which 3 (images), 4 (pages) and 5 (levels) are used
		int headerSize = 4 + 2 * 6 + 4 * (images.length + pages.size() + levels.size());
		int at = headerSize + mainBytes.size();
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(pack);
		o.writeInt(6 << 24 | 1 << 23);
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(images.length);
		for (int off : imageOffsets)
			o.writeInt(off);
		for (List<byte[]> chunks : List.of(pages, levels)) {
			o.writeShort(chunks.size());
			for (byte[] c : chunks) {
				o.writeInt(at);
				at += c.length;
			}
		}
		o.write(mainBytes.toByteArray());
		for (byte[] c : pages)
			o.write(c);
		for (byte[] c : levels)
			o.write(c);
		write("mouse2.png", pack.toByteArray());

		write("s0.wav", wav());
		for (int i = 1; i <= 3; i++)
			write("s" + i + ".mid", midi());
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		if (b.size() > Short.MAX_VALUE)
			throw new IllegalStateException("image too large for a short length");
		return b.toByteArray();
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
			out.write(data);
		}
	}
}
