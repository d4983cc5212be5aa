import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's jar resources: the packs /0 .. /11, /mobile.png and /bbox.png.
 *
 *   java src/gen/PackGen.java src/main/resources
 *
 * Formats: the pack container and entry readers in MathUtil, the bank layout in Cache. Every number is
 * big-endian (DataInputStream order) except the RGB555 words of the /7 lane palettes, which
 * GameFlow.loadLevelData reads low byte first. Art is placeholder: every image is one flat colour
 * (the font is the only drawn image: a 5x7 bitmap font defined below), sounds are silent WAVs.
 */
public class PackGen {

    // ------------------------------------------------------------------ byte writer

    /** Big-endian writer for pack entries. */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v & 255); return this; }
        Out u16(int v) { u8(v >> 8); return u8(v); }
        Out u32(int v) { u16(v >> 16); return u16(v); }
        /** MIDI VLQ (MathUtil.readVarInt): 7 bits a byte, most significant group first. */
        Out vlq(int v) {
            int shift = 28;
            while (shift > 0 && (v >>> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) u8(0x80 | (v >>> shift) & 127);
            return u8(v & 127);
        }
        Out le16(int v) { u8(v); return u8(v >> 8); }
        Out rgb(int c) { u8(c >> 16); u8(c >> 8); return u8(c); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
        Out utf(String s) {
            try { new java.io.DataOutputStream(this).writeUTF(s); } catch (Exception e) { throw new RuntimeException(e); }
            return this;
        }
    }

    static File dir;

    /** Pack container: u16 N, N+1 u32 offsets from the first data byte, then the entries. */
    static void pack(String name, List<byte[]> entries) throws Exception {
        Out o = new Out();
        o.u16(entries.size());
        int off = 0;
        o.u32(0);
        for (byte[] e : entries) { off += e.length; o.u32(off); }
        for (byte[] e : entries) o.bytes(e);
        save(name, o.toByteArray());
    }

    static void save(String name, byte[] data) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) { f.write(data); }
    }

    /** One flat-colour PNG. */
    static byte[] png(int w, int h, int argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, argb);
        return png(img);
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        // splash screens (GameLogic2 screen 2): drawn centred on white
        save("mobile.png", png(96, 64, 0xFF3366CC));
        save("bbox.png", png(96, 64, 0xFFCC6633));
        pack("0", sprites(false));
        pack("1", sprites(true));
        pack("2", maps());
        pack("3", tilesets());
        pack("4", attributes());
        pack("5", strings());
        pack("6", textures());
        pack("7", levels());
        pack("8", images());
        pack("9", scripts());
        pack("10", sounds());
        pack("11", tables());
    }

    // ------------------------------------------------------------------ Cache entries (/0 /1 /3)

    /**
     * One Cache entry (the layout in Cache's class comment): modules are rectangles of the palette
     * image, laid side by side; a frame is a list of module parts; an anim frame shows one frame
     * for some ticks; a sequence is a run of anim frames; a palette is a flat colour (or a PNG).
     */
    static final class Bank {
        final List<int[]> modules = new ArrayList<>();   // x, y, w, h
        final List<Integer> frameStart = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();     // module, x, y, flags
        final List<int[]> anims = new ArrayList<>();     // frame, time, x, y, flags
        final List<Integer> seqStart = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        final List<byte[]> pngs = new ArrayList<>();
        int imgW, imgH;

        int module(int w, int h) {
            modules.add(new int[] {imgW, 0, w, h});
            imgW += w;
            imgH = Math.max(imgH, h);
            return modules.size() - 1;
        }

        /** A frame of one module, drawn with its top-left at (x, y) from the frame origin. */
        int frame(int module, int x, int y) {
            frameStart.add(parts.size());
            parts.add(new int[] {module, x, y, 0});
            return frameStart.size() - 1;
        }

        /** A frame of several module parts, each {module, x, y}. */
        int frame(int[]... ps) {
            frameStart.add(parts.size());
            for (int[] p : ps) parts.add(new int[] {p[0], p[1], p[2], 0});
            return frameStart.size() - 1;
        }

        /** A sequence showing the given frames, each for `time` ticks (0 = stays). */
        int seq(int time, int... frames) {
            seqStart.add(anims.size());
            for (int f : frames) anims.add(new int[] {f, time, 0, 0, 0});
            return seqStart.size() - 1;
        }

        void palette(int argb) { colours.add(argb); pngs.add(new byte[0]); }

        byte[] bytes() {
            Out o = new Out();
            o.u16(modules.size());
            for (int[] m : modules) o.u16(m[0]).u16(m[1]).u8(m[2]).u8(m[3]);
            o.u16(frameStart.size());
            for (int s : frameStart) o.u16(s);
            o.u16(parts.size());
            for (int[] p : parts) o.u8(p[0]).u8(p[1]).u8(p[2]).u8(p[3]);
            o.u16(anims.size());
            for (int[] a : anims) o.u8(a[0]).u8(a[1]).u8(a[2]).u8(a[3]).u8(a[4]);
            o.u16(seqStart.size());
            for (int s : seqStart) o.u16(s);
            o.u16(colours.size()).u16(Math.max(imgW, 1)).u16(Math.max(imgH, 1));
            for (int i = 0; i < colours.size(); i++) o.u32(colours.get(i)).u32(pngs.get(i).length).bytes(pngs.get(i));
            return o.toByteArray();
        }
    }

    /**
     * Sets drawn from their top-left corner (HUD parts, icons; 59 the fetch's landing marks, spawned
     * at the landing tile's corner, GameLogic2.updateFetchState); the others are centred.
     */
    static boolean topLeft(int set) {
        return set == 5 || set == 6 || set == 11 || set == 14 || set == 44 || set == 46 || set == 59 || set == 60;
    }

    /** Module size of sequence `seq` of sprite set `set` (w, h); one flat module per size. */
    static int[] size(int set, int seq) {
        switch (set) {
        case 0: return new int[] {14, 12};                           // the top-down dog (Actor kind 1), inside its
            // tile: its box (edges count, GameRoutines.rectsIntersect) keeps off a neighbouring tile's hero
        case 1: case 2: case 3: return new int[] {32, 24};           // the dog (per breed; 2 the side view)
        case 29: case 36: case 37: return new int[] {14, 14};        // the leash's walker (Actor kind 14) and the
            // wandering animals (sprite type 5), inside their tile as the dog: off a neighbouring exit's hero
        case 5:                                                      // HUD (GameLogic.drawHud)
            if (seq <= 1) return new int[] {24, 24};                 // item slot frame
            if (seq == 3 || seq == 4) return new int[] {16, 12};     // soft-key icons
            if (seq == 5) return new int[] {64, 14};                 // big bar frame
            if (seq == 8 || seq == 11) return new int[] {40, 14};    // small bar frames
            if (seq == 6 || seq == 7) return new int[] {56, 6};      // big bar (barWidthB)
            if (seq == 9 || seq == 10) return new int[] {36, 6};     // small bar (barWidthA)
            if (seq >= 12 && seq <= 17) return new int[] {12, 12};   // rank icons
            return new int[] {16, 16};
        case 6: return new int[] {20, 20};                           // item icons
        case 11: return new int[] {8, 8};                            // frame-box corners, cursor
        case 44: return new int[] {12, 12};                          // soft-key cursors
        case 45: return new int[] {32, 32};                          // the mascot
        case 47: return new int[] {32, 24};                          // scene 14 baskets
        case 53: return new int[] {2, 2};                            // rain / snow flakes
        case 54: return new int[] {4, 4};                            // stars
        default: return new int[] {16, 16};
        }
    }

    /** Sets that Actor draws its kinds with: every part plays sequence anim * 3 + row (Actor.applyAnim). */
    static final int[] ACTOR_SETS = {0, 1, 2, 12, 13, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 32, 34, 35, 38, 42};

    /**
     * Sprite set `set` (GameFlow.loadSprite: sets 0-3 from /1, the others from /0). Each
     * sequence is one still frame of one flat module (the frames are shared by size), except
     * sequence 4 of sets 10, 12 and 54 (54: the aim arrow of the fetch game, hudSprite in
     * GameLogic2.updateFetchState: frames 16-31 are the 16 aim sectors, so it cycles through 32
     * frames) and sequence 0 of set 61 (2 frames, GameScreens draws frame 0 or 1). Sequence counts: the actors' sets 1024 (anims up
     * to 341: every command of Actor.actionState has one; behaviour ids pick no animation), set 6 130 (item id * 3 + 2 for 40 items), the others 64. 17 flat
     * palettes cover every palette / group the code builds (set 5: scene id 0-16; sets 23/24: the
     * costume index, 32).
     */
    static byte[] spriteSet(int set) {
        Bank b = new Bank();
        boolean actor = false;
        for (int a : ACTOR_SETS) actor |= a == set;
        int nSeq = actor ? 1024 : set == 6 ? 130 : 64;
        List<Integer> sizes = new ArrayList<>();
        List<Integer> frames = new ArrayList<>();
        int gauge = -1, bar = -1;
        for (int s = 0; s < nSeq; s++) {
            int[] wh = size(set, s);
            int key = wh[0] << 8 | wh[1];
            int m = sizes.indexOf(key);
            if (m < 0) {
                sizes.add(key);
                m = b.module(wh[0], wh[1]);
                frames.add(topLeft(set) ? b.frame(m, 0, 0) : b.frame(m, -wh[0] / 2, -wh[1] / 2));
            }
            int f = frames.get(m);
            if (set == 44 && (s == 3 || s == 4))   // soft-key icons stand on the bottom edge, x centred (GameLogic.drawSpriteFrame)
                f = b.frame(m, -wh[0] / 2, -wh[1]);
            if (set == 5 && (s == 3 || s == 4))    // HUD soft-key icons: the same, at x 10 and 166 (GameLogic.drawSpriteFrame)
                f = b.frame(m, -wh[0] / 2, -wh[1]);
            if (set == 5 && s <= 1 || set == 6)    // action bar slots and icons: left edge at 21 + n * 27, bottom edge at y 219 (GameLogic.drawHud)
                f = b.frame(m, 0, -wh[1]);
            if (set == 7 && s == 0) {   // the grooming HUD's gauges (GameScreens.drawResultScreen), from the
                // top-left: seq 0 a 38 x 8 outline, seqs 1-4 the 34 x 4 bar inside it (the fills are
                // clipped to seq 1's bar), so that a fill shows in its frame
                int h = b.module(38, 1), v = b.module(1, 8);
                gauge = b.frame(new int[] {h, 0, 0}, new int[] {h, 0, 7}, new int[] {v, 0, 0}, new int[] {v, 37, 0});
                bar = b.frame(b.module(34, 4), 2, 2);
            }
            if (set == 7 && s <= 4)
                f = s == 0 ? gauge : bar;
            int count = s == 4 && (set == 10 || set == 12 || set == 54) ? 32 : s == 0 && set == 61 ? 2 : set == 30 && s < 9 ? 3 : 1;
            int[] run = new int[count];
            java.util.Arrays.fill(run, f);
            // set 30 (the hose's spray, GameScreens.updateGroomStep3): start, loop and end of each of
            // the 3 tiles run 3 frames of 2 ticks, so the loop can be held on its first frame
            b.seq(set == 30 && s < 9 ? 2 : count > 1 ? 1 : 0, run);
        }
        int nPal = set == 23 || set == 24 ? 32 : 17;
        int base = COLOURS[set % COLOURS.length];
        for (int p = 0; p < nPal; p++) b.palette(0xFF000000 | shade(base, p));
        return b.bytes();
    }

    static final int[] COLOURS = {0xA06030, 0xC08040, 0x906040, 0xB07050, 0x4080C0, 0x30A060, 0xE0C040,
        0x8060A0, 0xC05050, 0x50A0A0, 0xF08030, 0x605050, 0xF0C0A0, 0x70B070, 0xD0D040, 0x4060A0};

    /** Palette p of a set: the base colour made a little lighter per palette. */
    static int shade(int rgb, int p) {
        int r = Math.min(255, (rgb >> 16 & 255) + p * 6), g = Math.min(255, (rgb >> 8 & 255) + p * 6),
            b = Math.min(255, (rgb & 255) + p * 6);
        return r << 16 | g << 8 | b;
    }

    /** /1 holds sets 0-3 (the dog breeds), /0 sets 4-61 (entries 0-3 of /0 stay empty). */
    static List<byte[]> sprites(boolean dogs) throws Exception {
        List<byte[]> e = new ArrayList<>();
        if (dogs) {
            for (int s = 0; s < 4; s++) e.add(spriteSet(s));
            return e;
        }
        for (int s = 0; s < 62; s++) e.add(s < 4 ? new byte[0] : s == 43 ? font() : spriteSet(s));
        return e;
    }

    /** Layers a level can be drawn in (GameScreen.playerLayer: the weather 0-3; 12 in case of a month). */
    static final int LAYERS = 12;

    /**
     * /3 tilesets (GameFlow.loadTileset, entry = level header slot 20): module t = tile id t,
     * 16x16; one palette per layer (GameScreen.playerLayer). 0 indoor, 1 grass, 2 arena. Each
     * palette is a PNG strip of the tiles in flat colours: the floor in the layer's colour, walls
     * (1) dark, bushes (2) green, exits (3 + n) blue.
     */
    static List<byte[]> tilesets() throws Exception {
        int[][] looks = {{0xD8C8A0, 0xC8B890, 0xB0A080, 0xA09070}, {0x60B050, 0x50A048, 0x709868, 0xE8E8F0},
            {0xC8B070, 0xB8A060, 0xA89058, 0x988050}};
        List<byte[]> e = new ArrayList<>();
        for (int[] look : looks) {
            Bank b = new Bank();
            for (int t = 0; t < TILES; t++) b.module(16, 16);
            for (int l = 0; l < LAYERS; l++) {
                BufferedImage img = new BufferedImage(b.imgW, b.imgH, BufferedImage.TYPE_INT_ARGB);
                for (int t = 0; t < TILES; t++) {
                    int c = t == 0 ? look[l % 4] : t == 1 ? 0x585048 : t == 2 ? 0x307828 : 0x3868C0;
                    for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(t * 16 + x, y, 0xFF000000 | c);
                }
                b.colours.add(0xFF000000 | look[l % 4]);
                b.pngs.add(png(img));
            }
            e.add(b.bytes());
        }
        return e;
    }

    /**
     * 5x7 glyphs of the font (set 43), 7 rows of 5 bits in hex. Glyph g = charMap[ch]
     * (GameLogic.setupGlyphTable): 1-26 'A'-'Z', 27-36 '0'-'9', 37+k GameScreen.glyphChars[k]
     * (". , ! ¡ ? ¿ ' \" : ; $ À Á Â Ä Ã È É Ê Ë Ì Í Î Ï Ò Ó Ô Ö Õ Ù Ú Û Ü Ç @ - + / © ( ) # % & * < = > ß Ñ";
     * accented letters use the plain letter). Lower case and Chinese have no glyph (charMap 0):
     * Cache draws those with the phone's small font.
     */
    static final String[] GLYPHS = {
        "0E11111F111111", "1E11111E11111E", "0E11101010110E", "1E11111111111E", "1F10101E10101F",
        "1F10101E101010", "0E111017111F0F", "1111111F111111", "0E04040404040E", "070202020212 0C".replace(" ", ""),
        "11121418141211", "1010101010101F", "111B1515111111", "11111915131111", "0E11111111110E",
        "1E11111E101010", "0E11111115120D", "1E11111E141211", "0F10100E01011E", "1F040404040404",
        "1111111111110E", "11111111110A04", "1111111515150A", "11110A040A1111", "11110A04040404",
        "1F01020408101F",                                                               // A-Z
        "0E111315191 10E".replace(" ", ""), "040C040404040E", "0E11010204081F", "1F02040201110E",
        "02060A121F0202", "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E",
        "0E11110F01020C",                                                               // 0-9
        "0000000000 0C0C".replace(" ", ""), "00000000 0C0408".replace(" ", ""), "04040404040004",
        "04000404040404", "0E110102040004", "0400040810110E", "04040800000000", "0A0A0000000000",
        "000C0C000C0C00", "000C0C000C0408", "040F140E051E04"};                          // . , ! ¡ ? ¿ ' " : ; $
    static final String[] GLYPHS2 = {
        "0E111717101 00E".replace(" ", ""), "0000001F000000", "0004041F040400", "01010204081010",
        "0E111719171 10E".replace(" ", ""), "02040808080402", "08040202020408", "0A0A1F0A1F0A0A",
        "18190204081303", "0C12140815120D", "0004150E150400", "02040810080402", "00001F001F0000",
        "08040201020408", "0E11111E11111E", "0E001119151311"};                          // @ - + / © ( ) # % & * < = > ß Ñ

    /** Glyph rows of glyph g (1-based as in charMap). */
    static String glyph(int g) {
        if (g <= 36 + 11) return GLYPHS[g - 1];
        int k = g - 37;                    // index in glyphChars
        if (k < 16) return GLYPHS[0];      // À Á Â Ä Ã
        if (k < 20) return GLYPHS[4];      // È É Ê Ë
        if (k < 24) return GLYPHS[8];      // Ì Í Î Ï
        if (k < 29) return GLYPHS[14];     // Ò Ó Ô Ö Õ
        if (k < 33) return GLYPHS[20];     // Ù Ú Û Ü
        if (k == 33) return GLYPHS[2];     // Ç
        return GLYPHS2[k - 34];
    }

    /**
     * Set 43, the font: glyph g is module g, frame g and frame-module record g; record
     * 0's x (1) is the letter spacing; module 0 is the space and its height (9) the line height
     * (the main menu's rows, 19 px apart, meet GameFlow.drawSelectionBox's highlight step,
     * height + 10, only at 9).
     * Palettes 0-5 (GameLogic2 / GameFlow setPalette): 0 white, 1 dark, 2 yellow, 3 grey,
     * 4 white, 5 red; each palette is the glyph PNG in that colour.
     */
    static byte[] font() throws Exception {
        int n = 37 + 50;
        Bank b = new Bank();
        b.module(3, 9);
        for (int g = 1; g < n; g++) b.module(5, 7);
        b.frame(0, 1, 0);
        for (int g = 1; g < n; g++) b.frame(g, 0, 1);
        b.seq(0, 0);
        int[] colours = {0xFFFFFF, 0x303048, 0xF8E060, 0xA0A0A8, 0xF8F8F8, 0xE04040};
        for (int c : colours) {
            BufferedImage img = new BufferedImage(b.imgW, b.imgH, BufferedImage.TYPE_INT_ARGB);
            for (int g = 1; g < n; g++) {
                String rows = glyph(g);
                int x0 = b.modules.get(g)[0];
                for (int y = 0; y < 7; y++) {
                    int bits = Integer.parseInt(rows.substring(y * 2, y * 2 + 2), 16);
                    for (int x = 0; x < 5; x++) if ((bits >> (4 - x) & 1) != 0) img.setRGB(x0 + x, y, 0xFF000000 | c);
                }
            }
            b.colours.add(0xFF000000 | c);
            b.pngs.add(png(img));
        }
        return b.bytes();
    }

    // ------------------------------------------------------------------ scenes: /7 /2 /4

    static final int TILES = 16;       // tile ids: 0 floor, 1 wall, 2 bush, 3 + n exit n (to scene n; 7 = end of day)

    /** Header slot names (GameFlow.levelHeader = GameLogic.loadFlags), see GameLogic.runLoadStep. */
    static final int SIDE = 0, WEATHER = 1, GADGET = 3, ALLY = 4, DOG = 5, CLOCK = 6, ELEM_AB = 7, ELEM_CD = 8,
        KEY = 9, DOOR = 10, HERO = 11, RIVAL = 12, PANEL = 13, SWITCH = 14, CURSOR = 15, CURSOR_SPRITE = 16,
        BADGE = 17, HAND = 18, TRACK = 19, TILESET = 20, MAP = 21, ATTR = 23, ITEMS = 25, EGGS = 26,
        HERO_X = 27, TARGET_X = 29, DOG_X = 31;

    /** Music (sound id, = the record's stage byte) per scene; the sounds are listed in sounds(). */
    static final int[] MUSIC = {1, 2, 2, 1, 2, 3, 3, 3, 4, 3, 5, 2, 3, 3, 6, 6, 3};

    /** One scene (level record, map): what GameFlow.loadLevelData and GameLogic.runLoadStep read. */
    static final class Scene {
        final int id, cols, rows;
        final byte[] h = new byte[33];
        final List<int[]> exits = new ArrayList<>();   // exit n, col, row
        // Actor.pairTable: col, row of item spots (LevelLogic also reads pairs 0-2 as the
        // side-view park spots and pair 2 as an obstacle's size in tiles: 3 pairs at least)
        int[] pairs = {3, 6, 8, 6, 2, 1};
        int[] icons = {};                               // extraBytes: action icons (switchScene ids)
        // egg records (GameScreen.eggData, 3 bytes each; header slot EGGS = how many are used): type
        // selector (0: the egg is sprite type 11 and its entry's side-view sprite type 15), sprite
        // set, item spot (pairs index). GameLogic.spawnEggSprites places one (set 50 is the only
        // egg set); LevelLogic.checkEntryTrigger plays the entry when the dog steps on its tile.
        int[] eggs = {};
        int[] spawns = {};                              // Actor.indexTable: col, row, kind, limit (scene 5);
                                                        // walking scenes: col, row, sit spot type 16/17, 0

        Scene(int id, int cols, int rows, int tileset, int... flags) {
            this.id = id;
            this.cols = cols;
            this.rows = rows;
            for (int f : flags) h[f] = 1;
            h[TILESET] = (byte) tileset;
            h[MAP] = (byte) (3 * id);
            h[ATTR] = 0;
            at(HERO_X, cols / 2, rows - 4);
            at(DOG_X, cols / 2 - 2, rows / 2);
            at(TARGET_X, cols / 2 + 2, rows / 2 - 2);
        }

        Scene at(int slot, int col, int row) { h[slot] = (byte) col; h[slot + 1] = (byte) row; return this; }
        Scene exit(int n, int col, int row) { exits.add(new int[] {n, col, row}); return this; }
        Scene set(int slot, int v) { h[slot] = (byte) v; return this; }
        Scene pairs(int... p) { pairs = p; return this; }
        Scene icons(int... i) { icons = i; return this; }
    }

    static final Scene[] SCENES = scenes();

    /**
     * The 17 scenes (scene id = /7 entry = GameScreen.scene). Walking scenes (SIDE 0) have the
     * hero, the dog and its side-view twin (the ally); mini-games (SIDE 1) the dog of the scene's
     * kind. The pairs of objects (ELEM_AB, ELEM_CD, KEY, DOOR, SWITCH, CURSOR) stand on the
     * target tile; the icons are the action bar (GameRoutines.switchScene ids: 0 object A,
     * 1 object B, 2 toy, 3 brush, 4 chain, 6 fetch, 7 petting), shown 1 to 5 of them by story step.
     */
    static Scene[] scenes() {
        Scene[] s = new Scene[17];
        // 0 the house: every object, the clock, the bed (exit 7 = end of day)
        s[0] = new Scene(0, 14, 13, 0, GADGET, ALLY, DOG, CLOCK, ELEM_AB, ELEM_CD, KEY, DOOR, HERO, SWITCH, CURSOR,
            CURSOR_SPRITE, BADGE, HAND).set(ITEMS, 2).at(HERO_X, 7, 8).at(DOG_X, 5, 8).at(TARGET_X, 10, 4)
            .exit(1, 7, 1).exit(4, 7, 11).exit(2, 12, 6).exit(3, 1, 6).exit(7, 1, 1)
            .pairs(3, 3, 4, 10, 11, 10, 10, 8, 3, 8, 6, 4, 9, 10, 12, 3, 2, 10, 8, 3).icons(7, 0, 1, 2, 3);
        s[0].spawns = new int[] {4, 6, 16, 0};                         // a sit spot (EffectPlayer.placeSpots)
        // 1 the yard: weather, fetch (icon 6), the kennel (object pair A/B), the chain (icon 4: the
        // track's 12 points hang from the hero in gameMode 6)
        s[1] = new Scene(1, 16, 14, 1, WEATHER, ALLY, DOG, CLOCK, ELEM_AB, HERO, CURSOR_SPRITE, HAND, TRACK).set(ITEMS, 2)
            .at(HERO_X, 8, 3).at(DOG_X, 6, 4).at(TARGET_X, 11, 9).exit(0, 8, 1).exit(4, 14, 7).exit(2, 1, 7)
            .pairs(3, 3, 12, 3, 3, 11, 12, 11, 6, 8, 9, 6, 13, 9, 4, 6, 7, 11, 10, 4).icons(7, 6, 0, 4);
        // 2 the field: fetch, the first item at spot 8 while the step is below 27, an egg at spot 4
        s[2] = new Scene(2, 20, 16, 1, WEATHER, ALLY, DOG, CLOCK, HERO, CURSOR_SPRITE, HAND).set(ITEMS, 2)
            .at(HERO_X, 10, 4).at(DOG_X, 8, 5).at(TARGET_X, 14, 10).exit(0, 1, 1).exit(1, 10, 1).exit(4, 18, 14)
            .pairs(3, 3, 16, 3, 3, 12, 16, 12, 7, 8, 12, 7, 5, 10, 15, 9, 10, 11, 9, 13).icons(7, 6);
        s[2].set(EGGS, 1).eggs = new int[] {0, 50, 4};
        // 3 the bath: grooming in five steps (gameModes 10, 11, 9, 12, 13) with the hose (panel + track)
        s[3] = new Scene(3, 11, 12, 0, ALLY, DOG, HERO, PANEL, CURSOR, TRACK).at(HERO_X, 5, 8).at(DOG_X, 5, 5)
            .at(TARGET_X, 8, 5).exit(0, 5, 10);
        // 4 the park: the leash walk (rival = the leash handle, track = the leash), the way to the games
        s[4] = new Scene(4, 24, 18, 1, WEATHER, ALLY, DOG, CLOCK, HERO, RIVAL, TRACK, SWITCH, CURSOR, CURSOR_SPRITE, HAND)
            .at(HERO_X, 5, 5).at(DOG_X, 8, 6).at(TARGET_X, 12, 9).exit(0, 1, 1).exit(1, 2, 1).exit(2, 3, 1)
            .exit(5, 6, 16).exit(6, 9, 16).exit(8, 12, 16).exit(9, 15, 16).exit(10, 18, 16).exit(11, 22, 8)
            .exit(12, 22, 12).pairs(4, 4, 19, 4, 4, 13, 19, 13).icons(7);
        // the spots to tie the dog to in the leash walk (the cursor shows the hero there)
        s[4].spawns = new int[] {8, 12, 16, 0, 16, 5, 17, 0};
        // 5, 6, 7, 12, 13: side-view games (stomp, race, hurdles, obstacles, long jump); 16 balance
        for (int id : new int[] {5, 6, 7, 12, 13, 16}) s[id] = new Scene(id, 11, 12, 2, SIDE, ALLY, DOG);
        // the games run from the dog's tile (1, 9) to the right wall (Actor.runGame: the finish), on
        // 11 rows (a 176-px map window: the score panel at y 198 stays under it);
        // scene 5's course holds its spawn table (columns up to 68, enemies on row 9 and 6)
        for (int id : new int[] {5, 6, 7, 12, 13}) s[id] = new Scene(id, id == 5 ? 74 : 40, 11, 2, SIDE, ALLY, DOG).at(DOG_X, 1, 9);
        s[5].spawns = new int[] {14, 9, 0, 0, 20, 9, 1, 0, 26, 9, 3, 0, 32, 6, 2, 0, 38, 9, 4, 0, 44, 9, 0, 1,
            50, 9, 1, 1, 56, 9, 3, 1, 62, 6, 2, 2, 68, 9, 4, 2};
        // 7: the hurdles (kind = the hurdle's state, Actor.runGame)
        s[7].spawns = new int[] {8, 9, 0, 0, 13, 9, 1, 0, 18, 9, 0, 0, 23, 9, 2, 0, 28, 9, 3, 0, 33, 9, 0, 0};
        // 12: the obstacles (Actor.runGame: kinds 0-5 a type-22 obstacle in that state, 6 + n a
        // strip n + 1 tiles long on the ground row); the dog runs on row 9
        s[12].spawns = new int[] {6, 9, 0, 0, 10, 8, 1, 0, 14, 9, 6, 0, 18, 9, 1, 0, 22, 9, 2, 0, 24, 9, 4, 2,
            26, 8, 5, 0, 30, 9, 7, 0, 34, 9, 0, 1};
        // 13: the long jump: the judge's line at column 12 (pair 0, the judge on row 8), the
        // landing spot the judge walks to (pair 1's column 17)
        s[13].pairs(12, 8, 17, 8, 1, 1);
        // 16: the dog walks in from the left edge (GameRoutines.updateBalance stops it at
        // px 24, before it jumps down to the beam row 6)
        s[16].at(DOG_X, 0, 6);
        // 8 the dog show (gameMode 16), 10 trick training (gameMode 15): the board of /11 entries 5-9
        s[8] = new Scene(8, 11, 12, 2, ALLY, DOG, HERO, BADGE, HAND);
        s[10] = new Scene(10, 11, 12, 2, ALLY, DOG, HERO, HAND);
        // 9 the 60-second task: the dog (kind 24) steers the door pair
        s[9] = new Scene(9, 11, 12, 2, SIDE, ALLY, DOG, DOOR);
        // 11 the lake path: a second walk (the dialog object stands at px 264,104)
        s[11] = new Scene(11, 20, 14, 1, WEATHER, ALLY, DOG, CLOCK, HERO, HAND).at(HERO_X, 4, 7).at(DOG_X, 6, 7)
            .at(TARGET_X, 12, 5).exit(4, 1, 7).exit(0, 18, 7).icons(7);
        // 14 new game: pick a puppy from the baskets (puppies at spots 0 and 1)
        s[14] = new Scene(14, 11, 12, 0, HERO).at(HERO_X, 5, 9).pairs(2, 6, 8, 6, 5, 8);
        // 15 new game: name the puppy (dialogs), the puppy picked standing above the panel
        s[15] = new Scene(15, 11, 12, 0, SIDE, DOG).at(DOG_X, 5, 2);
        // the close-up dog of the petting (header slot 3, GameLogic load step 10: petDog) in every
        // scene whose icons offer the petting (7), not only the house
        for (int id : new int[] {1, 2, 4, 11}) s[id].set(GADGET, 1);
        return s;
    }

    /** Sprite sets a scene loads (GameLogic.runLoadStep 3): all sets but the per-scene ones. */
    static int[] spriteList(Scene sc) {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < 62; i++) {
            if (i == 36 || i == 37) { if (sc.h[ITEMS] > 0) l.add(i); continue; }   // items: palettes by pick
            if (i == 59) { if (sc.id == 1 || sc.id == 2) l.add(i); continue; }     // fetch marker
            l.add(i);
        }
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    /**
     * /7 level record, in GameFlow.loadLevelData's order: sprite list, sound list, stage byte (the
     * scene music), header slots 0-32, hint colour per layer, action icons, item spots, spawn
     * table, egg records, then mode 2: the side view (two lanes of coloured rects,
     * GameRenderer.drawFrame / drawRidges).
     */
    static List<byte[]> levels() {
        List<byte[]> e = new ArrayList<>();
        for (Scene sc : SCENES) {
            Out o = new Out();
            int[] sprites = spriteList(sc);
            o.u8(sprites.length);
            for (int id : sprites) o.u8(id);
            int[] sounds = {MUSIC[sc.id], 7, 8, 9, 10, 13, 14};
            o.u8(sounds.length);
            for (int id : sounds) o.u8(id);
            o.u8(MUSIC[sc.id]);
            o.bytes(sc.h);
            o.u8(LAYERS);                                          // hint colour per layer
            for (int l = 0; l < LAYERS; l++) o.rgb(0x505068);
            o.u8(sc.icons.length);
            for (int i : sc.icons) o.u8(i);
            o.u8(sc.pairs.length / 2);
            for (int p : sc.pairs) o.u16(p);
            o.u16(sc.spawns.length);
            if (sc.spawns.length > 0) {
                o.u8(1);                                           // 16-bit entries
                for (int v : sc.spawns) o.u16(v);
            }
            o.u8(sc.eggs.length / 3);                              // egg records
            for (int v : sc.eggs) o.u8(v);
            o.u8(2);
            sideView(o, sc);
            e.add(o.toByteArray());
        }
        return e;
    }

    /**
     * Mode-2 block: a palette per layer of 2 RGB555 colours (sky, floor; low byte
     * first), then 2 lanes: width 528 px, top 8, 2 rects (sky, floor), 1 column start (= rect
     * count: the rects are drawn at every x), then 4 settings bytes: ridge style 2, ridge style 2
     * 2, ground line y 48, column spacing 22 (each at least 2: 176 / spacing + 1 must fit a byte);
     * 2 floor lines (-16, -32 above the ground line; the game adds boundsY1 - 48 = -40) and
     * their colours.
     */
    static void sideView(Out o, Scene sc) {
        int[][] pal = {{0x7E9F, 0x1EE9}, {0x5EF7, 0x1AA8}, {0x7FFF, 0x6F7B}, {0x4210, 0x1CE7}};
        o.u8(LAYERS);
        for (int l = 0; l < LAYERS; l++) { o.u8(2); for (int c : pal[l % 4]) o.le16(c); }
        for (int lane = 0; lane < 2; lane++) {
            o.u16(528).u16(8);                 // boundsX1 (scenery width), boundsY1
            o.u16(2).u16(1);                   // rect count, column count
            o.u16(2);                          // column 0 starts at rect 2 (= rect count)
            o.u16(0).u16(-80).u16(528).u16(40).u8(0);   // sky, above the floor
            o.u16(0).u16(-40).u16(528).u16(80).u8(1);   // floor, 40 px each side of the ground line
            o.u8(2).u8(2).u8(48).u8(22);
            o.u8(2).u8(-16).u8(-32);
            o.rgb(0x306030).rgb(0x408040);
        }
    }

    /**
     * /2 maps, three entries per scene (entry 3 * scene = header slot 21): the size and the tile
     * id table (ids 0-15), the cells (varint index = tile id), and the tile transforms (2 bits a
     * cell, all 0). Border: walls; exits one cell inside the wall.
     */
    static List<byte[]> maps() {
        List<byte[]> e = new ArrayList<>();
        for (Scene sc : SCENES) {
            Out head = new Out().vlq(sc.cols).vlq(sc.rows).vlq(TILES);
            for (int t = 0; t < TILES; t++) head.u32(t);
            int[] cells = new int[sc.cols * sc.rows];
            for (int r = 0; r < sc.rows; r++)
                for (int c = 0; c < sc.cols; c++)
                    cells[r * sc.cols + c] = r == 0 || c == 0 || r == sc.rows - 1 || c == sc.cols - 1 ? 1 : 0;
            for (int[] x : sc.exits) cells[x[2] * sc.cols + x[1]] = 3 + x[0];
            Out body = new Out();
            for (int c : cells) body.vlq(c);
            e.add(head.toByteArray());
            e.add(body.toByteArray());
            e.add(new byte[(cells.length + 3) / 4]);
        }
        return e;
    }

    /**
     * /4 entry 0 (header slot 23 of every scene): the collision code of each tile id, two per
     * byte (even id high nibble). Codes: 0 floor, 1 wall, 2 bush, 3-15 exits 0-12. 128 bytes so
     * that any tile id 0-255 reads a code.
     */
    static List<byte[]> attributes() {
        byte[] b = new byte[128];
        for (int t = 0; t < TILES; t++) b[t >> 1] |= (t & 1) == 0 ? t << 4 : t;
        List<byte[]> e = new ArrayList<>();
        e.add(b);
        return e;
    }

    // ------------------------------------------------------------------ /9 event scripts

    /**
     * The story (GameScreen.progress; the saved step is GameScreen.savedProgress): step s is
     * finished in scene HOME[s]; its record fires when that scene starts (event 14 + scene; for
     * the games with an intro screen, when the park starts again) or when the scene's activity
     * raises its event, shows story line 300 + s and, when the line is closed, moves to step
     * s + 1 and saves it (flags 1 | 4). Steps the code moves on a game result have
     * no record (a record would pass its gate): 0 (the new game: scenes 14/15 set 1), 44 (the
     * chase chain's first level-up, GameScreens), 47 (LevelLogic.updateStateEvents makes it 48 at
     * the next house load), 50 (the house, once skillLevel, gameLevel and timeLevel are all 2:
     * scene 5, the chain, scene 9), 61 (the house, once five tricks are owned) and 63 (won show
     * -> 64, the end). The exits open by step
     * (THRESHOLDS), so the house, then the yard, the field, the park and its games follow.
     */
    static final int[] HOME = new int[64];
    static {
        int[][] runs = {{1, 11, 0}, {12, 13, 3}, {14, 17, 0}, {18, 19, 1}, {20, 27, 2}, {28, 29, 4}, {30, 31, 5},
            {32, 33, 9}, {34, 37, 4}, {38, 41, 1}, {42, 42, 0}, {43, 43, 1}, {44, 44, 6}, {45, 45, 4}, {46, 47, 0}, {48, 53, 4}, {54, 61, 10},
            {62, 63, 8}};
        for (int[] r : runs) for (int s = r[0]; s <= r[1]; s++) HOME[s] = r[2];
    }

    /**
     * Events an activity raises once in a scene (codes of LevelLogic.processTileEvents callers;
     * not 31 and 48, which are raised every frame while the leash is drawn or the aim is on).
     */
    static int[] activity(int scene) {
        switch (scene) {
        case 0: return new int[] {2, 27, 32, 12};   // icon bar, throw, chain, a bubble's prompt
        case 1: case 2: return new int[] {2, 47};   // icon bar, the fetch game starts
        case 3: return new int[] {37, 38, 39, 40, 41};  // the grooming steps
        case 4: return new int[] {2, 34};           // icon bar, the tug meter
        case 8: case 10: return new int[] {43, 44, 45, 46};   // picker, chain, move played, round end
        default: return new int[] {};
        }
    }

    /**
     * /9 entry 0 (GameFlow.loadAnimData): u8 n, n x s16 = offset of event code c + 1's block in
     * the data that follows; a block is u8 count + count 9-byte records: step (255 = any), flags
     * (bit 0 advance the step, bit 2 save it), s16 LITTLE-endian text id (-1 = none), dialog
     * delay (-1 = now), pages, camera byte (0 = none), 2 args (LevelLogic.processTileEvents).
     * 48 codes: GameLogic2 also reads the first 40 offsets as "item exists" marks.
     */
    static List<byte[]> scripts() {
        int codes = 48;
        List<List<int[]>> blocks = new ArrayList<>();
        for (int c = 0; c <= codes; c++) blocks.add(new ArrayList<>());
        for (int s = 1; s < 64; s++) {
            // the code moves on: the chase level-up, the next scene 0 load, the three contest
            // levels, five tricks, the show won
            if (s == 44 || s == 47 || s == 50 || s == 61 || s == 63) continue;
            int home = HOME[s];
            // games whose start opens their intro screen (LevelLogic.updateStateEvents) get the
            // record in the park they are reached from
            boolean intro = home == 5 || home == 6 || home == 8 || home == 9;
            blocks.get(14 + (intro ? 4 : home)).add(new int[] {s, 300 + s});
            for (int c : activity(home)) blocks.get(c).add(new int[] {s, 300 + s});
        }
        Out data = new Out();
        data.u8(0);                                  // offset 0: the empty block
        int[] offset = new int[codes + 1];
        for (int c = 1; c <= codes; c++) {
            List<int[]> recs = blocks.get(c);
            if (recs.isEmpty()) continue;
            offset[c] = data.size();
            data.u8(recs.size());
            for (int[] r : recs) data.u8(r[0]).u8(1 | 4).le16(r[1]).u8(-1).u8(1).u8(0).u8(0).u8(0);
        }
        Out o = new Out().u8(codes);
        for (int c = 1; c <= codes; c++) o.u16(offset[c]);
        o.bytes(data.toByteArray());
        List<byte[]> e = new ArrayList<>();
        e.add(o.toByteArray());
        return e;
    }

    // ------------------------------------------------------------------ /11 tables

    /** Exit n (collision code 3 + n) opens at this story step (GameLogic: thresholds). */
    static final int[] THRESHOLDS = {0, 18, 20, 12, 28, 30, 44, 2, 62, 32, 54, 34, 46};

    static Out byteTable(int... v) { Out o = new Out().u8(0).u32(v.length); for (int x : v) o.u8(x); return o; }
    static Out intTable(int... v) { Out o = new Out().u8(0).u32(v.length); for (int x : v) o.u32(x); return o; }
    static Out intRows(int[][] rows) {
        Out o = new Out().u8(0).u32(rows.length);
        for (int[] r : rows) { o.u32(r.length); for (int x : r) o.u32(x); }
        return o;
    }

    /**
     * /11 (GameLogic.readByteArray & co.: s8 ignored, s32 n, n items; [][]: per row s32 len + items).
     * Read at screen 0 (GameLogic2): 0 the weather of each month, 1 the exit thresholds, 2 the
     * screen layouts, 3 the petting areas, 4 the mini-game targets. Read by scenes 8/10 (and 6 by
     * 1/2): 5-9 the trick board. Read by scene 4: 10 the dog's start tile per entry.
     */
    static List<byte[]> tables() {
        List<byte[]> e = new ArrayList<>();
        // 0 GameRenderer.pickRandomEntry(month): 12 months x 5 (weight %, kind) pairs; kind = drop
        // kind (bits 0-3), weather (4-5: 1 rain, 2 snow), flash (6-7: lightning)
        int[] winter = {60, 0, 40, 0x22, 0, 0, 0, 0, 0, 0}, spring = {70, 0, 30, 0x11, 0, 0, 0, 0, 0, 0},
            summer = {60, 0, 25, 0x11, 15, 0x51, 0, 0, 0, 0};
        int[][] months = {winter, winter, spring, spring, spring, summer, summer, summer, spring, spring, spring, winter};
        Out w = new Out().u8(0).u32(120);
        for (int[] m : months) for (int x : m) w.u8(x);
        e.add(w.toByteArray());
        // 1 thresholds: story step from which exit n works
        e.add(byteTable(THRESHOLDS).toByteArray());
        // 2 layouts (GameLogic.setActiveLayout, rows 2L and 2L+1: x, y, w, h = GameScreens clipX..
        // and clipX2..): the view under the top bar and, for layouts 2-4 (scenes 15, 10, 8), a
        // second box for the speech bubbles (0 x 0 = none: bubbles use the first box)
        int[][] layouts = new int[10][];
        for (int l = 0; l < 5; l++) {
            layouts[2 * l] = new int[] {0, 16, 176, 176};
            layouts[2 * l + 1] = l < 2 ? new int[] {0, 0, 0, 0} : new int[] {0, 16, 176, 176};
        }
        e.add(intRows(layouts).toByteArray());
        // 3 petting areas (GameFlow.updatePetting): x, y, w, h, three reactions (EffectPlayer
        // effects; 49 = dislikes), hand sequence. Rows 0-9 body parts, 10 the whole dog.
        int[][] areas = {{100, 60, 40, 30, 38, 41, 44, 2}, {100, 40, 40, 20, 41, 44, 38, 2}, {40, 70, 60, 25, 38, 44, 41, 3},
            {50, 95, 50, 20, 44, 38, 41, 3}, {10, 60, 30, 30, 49, 49, 49, 2}, {40, 115, 70, 20, 49, 38, 49, 3},
            {140, 70, 20, 15, 49, 49, 41, 2}, {110, 90, 30, 15, 41, 38, 44, 3}, {90, 80, 20, 20, 38, 41, 44, 2},
            {30, 135, 100, 15, 49, 41, 49, 3}, {10, 30, 146, 130, 38, 41, 44, 1}};
        e.add(intRows(areas).toByteArray());
        // 4 mini-game targets (GameScreens.startScreen: [game * 3 + level]; 0 the race's place
        // points, 1 show points, 2 the chain's total (the race's intro), 4 obstacles points, 5 the
        // long jump in half tiles, 6 hurdles points,
        // 7 balance time (s: GameRoutines compares it x 100 with the run's hundredths), 8 tasks)
        e.add(intTable(100, 200, 300, 60, 80, 100, 500, 800, 1200, 0, 1, 2, 100, 150, 200, 4, 5, 6, 300, 450, 600, 15, 20, 25,
            3, 5, 7).toByteArray());
        // 5-9 the trick board (GameRoutines): 10 rows of 8 (4 tricks, 4 links to the next row,
        // 0 = none): row 0 links to rows 1-4, their last tricks to rows 5-8. Trick t = row * 4 +
        // column: icon, training cost, name (text 70 + t, also its bubble), arrows. Tricks 9, 10,
        // 12 and 29 and row 9 are empty (-1).
        int[] board = new int[80];
        for (int r = 0; r < 10; r++) for (int c = 0; c < 4; c++) {
            int t = r * 4 + c;
            boolean none = r == 9 || t == 9 || t == 10 || t == 12 || t == 29;
            int a = t + 2;                                                 // the dog's action id:
            board[r * 8 + c] = none ? -1 : a == 21 ? 45 : a == 28 ? 46 : a; // not 1 (walk on), 21 (beg), 28 (balance)
            board[r * 8 + 4 + c] = r == 0 ? 8 * (c + 1) : r <= 4 && c == 3 ? 8 * (r + 4) : 0;
        }
        int[] icons = new int[40], costs = new int[40], labels = new int[40];
        byte[][] arrows = new byte[40][];
        for (int t = 0; t < 40; t++) {
            icons[t] = t % 16;
            costs[t] = 1 + t / 12;
            labels[t] = 70 + t;
            arrows[t] = new byte[] {(byte) (t % 4), (byte) ((t / 4) % 4), (byte) ((t + 1) % 4)};
        }
        e.add(byteTable(board).toByteArray());
        e.add(byteTable(icons).toByteArray());
        e.add(byteTable(costs).toByteArray());
        e.add(intTable(labels).toByteArray());
        Out paths = new Out().u8(0).u32(40);
        for (byte[] a : arrows) { paths.u32(a.length); paths.bytes(a); }
        e.add(paths.toByteArray());
        // 10 scene 4: the dog's start tile by the scene it comes from (entry id, col, row)
        Out entries = new Out().u8(0).u32(17 * 3);
        int[][] from = {{3, 3}, {4, 3}, {5, 3}, {8, 6}, {8, 6}, {8, 14}, {11, 14}, {8, 6}, {14, 14}, {17, 14}, {20, 14},
            {20, 8}, {20, 12}, {8, 6}, {8, 6}, {8, 6}, {8, 6}};
        for (int id = 0; id < 17; id++) entries.u8(id).u8(from[id][0]).u8(from[id][1]);
        e.add(entries.toByteArray());
        return e;
    }

    // ------------------------------------------------------------------ /8 /6 /10

    /**
     * /8 images (GameFlow.loadImage, advanceLoading, runStage): 0 title (centred), 1 menu top
     * banner, 2 unused, 3 menu bottom banner, 4 unused, 5 the house of the results animation,
     * 6 the strip scrolled in its window.
     */
    static List<byte[]> images() throws Exception {
        List<byte[]> e = new ArrayList<>();
        e.add(png(176, 220, 0xFF6890C8));
        e.add(png(176, 90, 0xFF80A8D8));
        e.add(png(1, 1, 0xFF000000));
        e.add(png(176, 40, 0xFF80A8D8));
        e.add(png(1, 1, 0xFF000000));
        e.add(png(80, 68, 0xFFC89060));
        e.add(png(96, 26, 0xFF70B060));
        return e;
    }

    /** /6 entry 0: the texture loaded with the results (only tested for non-null). */
    static List<byte[]> textures() throws Exception {
        List<byte[]> e = new ArrayList<>();
        e.add(png(8, 8, 0xFFFFFFFF));
        return e;
    }

    /**
     * /10 sounds (entry = sound id), all 0.05 s of silence as 8 kHz 8-bit mono WAV: 0 menu,
     * 1-6 scene music (house, outdoors, games, show, training, new game), 7 scene change,
     * 8-10 dialog open/close, 11 results, 12 results jingle, 13-14 game effects.
     */
    static List<byte[]> sounds() {
        List<byte[]> e = new ArrayList<>();
        int n = 400;
        for (int id = 0; id < 15; id++) {
            Out o = new Out();
            o.bytes("RIFF".getBytes()).bytes(le32(36 + n)).bytes("WAVEfmt ".getBytes()).bytes(le32(16));
            o.le16(1).le16(1).bytes(le32(8000)).bytes(le32(8000)).le16(1).le16(8);
            o.bytes("data".getBytes()).bytes(le32(n));
            for (int i = 0; i < n; i++) o.u8(128);
            e.add(o.toByteArray());
        }
        return e;
    }

    static byte[] le32(int v) { return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    // ------------------------------------------------------------------ /5 strings

    /** Puts consecutive strings from id on. */
    static void put(String[] bank, int id, String... texts) {
        for (String t : texts) bank[id++] = t;
    }

    /**
     * GameFlow.wrapText breaks lines at spaces only, so a Chinese line gets a space after each
     * clause (。，！？；：) and a clause longer than 10 characters (10 x 12 px of the phone font
     * fit a 121-px dialog) is cut into equal parts. No space at the end.
     */
    static String spaced(String s) {
        if (s.chars().allMatch(c -> c < 256)) return s;
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if ("，。！？；：".indexOf(s.charAt(i)) >= 0 || i == s.length() - 1) {
                String clause = s.substring(start, i + 1);
                int n = (clause.length() + 9) / 10;
                for (int k = 0; k < n; k++) parts.add(clause.substring(clause.length() * k / n, clause.length() * (k + 1) / n));
                start = i + 1;
            }
        }
        return String.join(" ", parts);
    }

    static String[] bank(int size) {
        String[] b = new String[size];
        java.util.Arrays.fill(b, "……");           // ids the game never shows (every id has 2+ chars)
        return b;
    }

    /**
     * /5 string banks (entry = bank): u16 count, then readUTF strings. 0 menus, 1 credits (86
     * lines), 2 in game, 3 loading screen, 4 results. Short Simplified Chinese; names typed in
     * the game are A-Z (the font has upper case only).
     */
    static List<byte[]> strings() {
        String[][] banks = {menuBank(), creditsBank(), gameBank(), loadingBank(), resultsBank()};
        List<byte[]> e = new ArrayList<>();
        for (String[] b : banks) {
            Out o = new Out().u16(b.length);
            for (String s : b) o.utf(spaced(s));
            e.add(o.toByteArray());
        }
        return e;
    }

    static final String[] SCENE_NAMES = {"小狗的家", "院子", "草地", "浴室", "公园", "踩踏游戏", "追逐游戏", "跨栏赛",
        "狗狗表演赛", "限时任务", "训练场", "湖边小路", "障碍赛", "接球游戏", "挑选小狗", "起名字", "平衡挑战"};

    /** Bank 0, menus (GameLogic2 screens 10-28, 48). */
    static String[] menuBank() {
        String[] b = bank(60);
        put(b, 0, "开启声音？");                                   // screen 10 question
        put(b, 5, "按任意键");                                      // screen 12
        put(b, 6, "开始游戏", "设置", "帮助", "关于", "退出");         // main menu
        put(b, 11, "开启声音", "振动", "清除存档");                       // options (12 is skipped)
        put(b, 18, "确定吗？", "是的", "不要");                           // confirms; 19/20 also the sound value
        put(b, 41, "选择场景");                                      // screen 28 (debug)
        for (int i = 0; i < 17; i++) b[42 + i] = i + " " + SCENE_NAMES[i];
        put(b, 59, "存档已清除");                                    // screen 48
        return b;
    }

    /** Bank 1, the 86 credit lines (screen 26); line 3 gets " " + MIDlet-Version. */
    static String[] creditsBank() {
        String[] b = bank(86);
        String[] lines = {"关于", "狗狗乐园", "  ", "版本", "  ", "照顾你的小狗", "带它散步、训练", "参加各种比赛", "  ",
            "游戏设计", "策划组", "  ", "程序", "程序组", "  ", "美术", "美术组", "  ", "音乐音效", "音频组", "  ",
            "测试", "测试组", "  ", "本地化", "中文组", "  ", "制作", "制作组", "  ", "操作说明", "方向键：移动",
            "5键：确认、使用", "左软键：动作图标", "右软键：暂停菜单", "0键：取消", "  ", "小提示", "每天回家睡觉",
            "会保存进度", "多抚摸小狗", "它会更开心", "按时喂食喂水", "保持干净", "带它去公园", "可以参加比赛",
            "在训练场", "学习新的技巧", "在表演赛上", "展示你的技巧", "  ", "场景", "小狗的家", "院子", "草地", "浴室",
            "公园", "湖边小路", "训练场", "表演赛场", "  ", "小游戏", "踩踏游戏", "追逐游戏", "跨栏赛", "障碍赛",
            "接球游戏", "平衡挑战", "限时任务", "  ", "感谢", "所有参与者", "所有玩家", "  ", "  ", "祝你和小狗",
            "度过快乐时光", "  ", "  ", "谢谢游玩！", "  ", "  ", "  ", "  ", "  ", "再见！"};
        put(b, 0, lines);
        return b;
    }

    /** Story lines, text 300 + step: what the step asks for (see HOME). */
    static final String[] STORY = {"",
        "欢迎回家！这是你和小狗的新家。", "累了就到左上角的床边，结束这一天。", "按左软键打开动作图标。",
        "选一个图标，让小狗去使用东西。", "做得好！按0键可以取消。", "现在可以抚摸小狗了。", "小狗会跟着你走。",
        "站在空地按5键，呼唤小狗过来。", "小狗学会了过来。", "地上的垫子可以让小狗坐下。", "试试让小狗喝水。",
        "左边的门通往浴室，给小狗洗个澡吧。", "洗得真干净！", "回家陪小狗玩玩具。", "按住5键蓄力，再扔出去。",
        "小狗很喜欢这个玩具。", "力量条满了再松开5键。", "院子开放了，带小狗出去看看。", "院子里有小狗的窝。",
        "右边的草地开放了。", "在草地上可以找到东西。", "扔飞盘让小狗去接。", "瞄准后按5键扔出。", "接得好！",
        "草地上还有别的宝贝。", "找到了一个新玩具！", "天气会变化，注意照顾小狗。", "公园开放了，从家里下面的门出去。",
        "用牵引绳带小狗散步。", "公园里有踩踏游戏。", "踩踏游戏完成了！", "公园里有限时任务。", "60秒内完成任务！",
        "湖边小路开放了。", "湖边风景很好。", "小狗在公园交了朋友。", "散步让小狗更健康。", "回院子练习接飞盘。",
        "扔得越远越好。", "再扔一次！", "回家看看吧！", "小狗得到了新衣服！", "穿上新衣服真漂亮。",
        "公园里有追逐游戏。", "追逐游戏升级了！", "回家拿小狗的玩具。", "让小狗把玩具叼过来。",
        "公园里有障碍赛。", "障碍赛完成了！", "小狗越来越厉害了。", "公园里人越来越多。", "继续和小狗散步。",
        "训练场开放了！", "在训练场学习新技巧。", "选择卡片，按箭头做动作。", "学会了第一个技巧！",
        "连起来做更多动作。", "技巧越来越多了。", "再练习一下。", "小狗学会了很多技巧。", "训练完成！",
        "狗狗表演赛开放了！", "在表演赛上赢得第一名！"};

    /** Trick names, text 70 + trick (the board of /11 entries 5-9; GameRoutines bubbles). */
    static final String[] TRICKS = {"坐下", "握手", "趴下", "转圈", "打滚", "站立", "跳跃", "叼回", "装死", "作揖",
        "摇尾巴", "叫一声", "后退", "左转", "右转", "跳圈", "钻洞", "接球", "鞠躬", "挥手", "拍手", "点头", "摇头",
        "跳舞", "翻身", "匍匐", "立正", "敬礼", "转两圈", "跳两下", "坐立", "跑圈", "绕腿", "踢球", "推车", "开门",
        "关门", "拿报纸", "拿拖鞋", "谢幕"};

    /** Bank 2, in game (GameLogic.runLoadStep 7): dialogs, tips, the games, the story. */
    static String[] gameBank() {
        String[] b = bank(364);
        put(b, 0, "继续游戏", "返回主菜单", "开启声音", "振动", "退出游戏");   // pause menu (GameFlow.updateMenu)
        put(b, 10, "确定吗？", "是的", "不要");
        put(b, 14, "得分");
        put(b, 19, "投掷");                                         // fetch throw count
        put(b, 20, "接住了！", "漂亮的一扔！", "得到新物品！", "小狗很开心！", "干得好！", "小狗累了。",
            "再扔远一点！", "飞盘飞远了。", "小狗没接住。", "继续加油！", "小狗把飞盘叼回来了！", "好样的！",
            "今天的接飞盘结束了。", "小狗玩够了。");                  // fetch rewards 20-33
        put(b, 43, "是的", "不要");                                     // options of question 216
        put(b, 46, "好的，走吧！");
        put(b, 63, "得到新物品！");
        put(b, 34, "3", "2", "1");                                  // the 3-2-1 of the show and the balance
        for (int t = 0; t < 40; t++) b[70 + t] = TRICKS[t];
        put(b, 131, "欢迎来到狗狗乐园！", "先挑一只小狗吧。", "这里是你的新家。", "好好照顾它吧！",
            "就选这只小狗吗？", "……", "是的", "不要", "给小狗起个名字", "BOBO", "就叫|吗？", "是的", "不要");
        put(b, 146, "有一封信！", "邻居说你的小狗真可爱。", "有一封信！", "公园周末有活动。", "有一封信！",
            "训练场招收新学员。", "有一封信！", "学会五个技巧才能参加表演赛。", "有一封信！", "表演赛快要开始了。",
            "有一封信！", "湖边开了新的小路。", "有一封信！", "踩踏、追逐和限时任务", "都升到最高级再来吧。",
            "有一封信！", "训练场邀请你的小狗！", "有一封信！", "恭喜你！", "你的小狗", "是最棒的！");
        put(b, 167, "坐下休息");
        put(b, 169, "汪！", "汪汪！", "呜……", "嗷呜！", "哼哼！");
        put(b, 175, "回家", "去院子", "去草地", "去浴室", "去公园", "踩踏游戏", "追逐游戏", "结束今天",
            "狗狗表演赛", "限时任务", "训练场", "湖边小路", "过去看看");   // exit tips 175 + exit (187 = icon 0 too)
        put(b, 188, "水碗", "玩具", "梳子", "牵引绳", "……", "扔飞盘", "抚摸");   // icon tips 187 + icon
        put(b, 214, "选择动作", "按箭头键", "准备好了吗？", "动作分", "奖励分", "失误", "总分");   // show panels 214-220
        // the games' intro / retry / level-up / result screens (GameScreens.updateMenu): intro
        // title, text pages (startScreen(10, title, level, game, first page, pages))
        put(b, 221, "狗狗表演赛", "按顺序完成四轮动作", "跟着箭头按方向键", "得分越高名次越好",
            "第一次：", "第二次：", "第三次：",                      // 225 + run (balance times)
            "难度", "目标", "玩法", "初级", "中级", "高级",              // 228-233
            "失败了", "再试一次吗？", "再试一次", "离开",                 // 234-237 retry screen
            "升级了！", "恭喜！", "进入下一级", "新的比赛开放了：",         // 238-241 level-up screen
            "本次得分", "累计得分");                                   // 242-243 result screen
        put(b, 244, "追逐游戏", "追上前面的狗狗", "按5键加速", "比赛等级", "等级越高越难", "继续加油", "祝你好运",
            "等级一", "等级二", "等级三", "障碍赛", "避开路上的障碍", "上键跳起，下键趴下", "坚持到终点", "跳远比赛",
            "在裁判线前起跳", "上键跳起，共跳三次", "最远的一跳计分", "步", "跨栏赛", "跳过每一个栏杆", "按5键起跳", "平衡挑战",
            "保持小狗的平衡", "左右键调整方向", "秒钟", "……", "……", "……", "……", "……", "剩余时间", "限时任务",
            "60秒内完成任务", "用方向键移动", "按5键行动");
        put(b, 280, "休息一下吧。", "小狗有点累了。", "明天再玩吧。", "先陪陪小狗。", "……", "……", "看这里！",
            "小狗很不开心，快照顾它！", "你离开了很久。", "小狗很想你！", "牵上小狗，出发吧！", "先把小狗带上！", "现在不行。", "已经用过了。");
        for (int s = 1; s < 64; s++) b[300 + s] = STORY[s];
        return b;
    }

    /** Bank 3, the loading screen (GameLogic2 screen 32): title, tips 1 (scene 14), 2 (15), 3-10. */
    static String[] loadingBank() {
        String[] b = bank(12);
        put(b, 0, "载入中……", "挑一只你喜欢的小狗。", "给小狗起个好听的名字。", "每天都要喂小狗。",
            "抚摸小狗会让它开心。", "脏了就带它去洗澡。", "散步让小狗更健康。", "多训练可以学会新技巧。",
            "表演赛上要按对箭头。", "下雨天小狗喜欢待在家。", "晚上回家睡觉会保存进度。", "……");
        return b;
    }

    /** Bank 4, the end of the day (GameLogic2 screens 41-45, pause texts 0-4 and 10-12). */
    static String[] resultsBank() {
        String[] b = bank(53);
        put(b, 0, "继续", "返回主菜单", "开启声音", "振动", "退出游戏");
        put(b, 10, "确定吗？", "是的", "不要");
        put(b, 13, "一天结束了", "看今天的报告", "开始新的一天");
        put(b, 16, "饮食", "清洁", "心情", "健康", "体力");         // bars of stats 5, 7, 10, 8, 4
        put(b, 21, "今天过得怎么样？", "明天见！");
        String[][] levels = {{"饿坏了", "很饿", "有点饿", "吃饱了", "很饱", "吃得太好了"},
            {"脏极了", "很脏", "有点脏", "干净", "很干净", "闪闪发亮"}, {"很难过", "不开心", "一般", "开心", "很开心", "快乐极了"},
            {"病了", "不太舒服", "还行", "健康", "很健康", "非常强壮"}, {"累坏了", "很累", "有点累", "有精神", "精力充沛", "活力十足"}};
        for (int k = 0; k < 5; k++) put(b, 23 + 6 * k, levels[k]);
        return b;
    }
}
