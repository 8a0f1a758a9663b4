import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * Writes the jar-root resources MainCanvas reads: i, l, p, g0, g1, g2, s, b0 (big-endian).
 * Run: java src/data/GenData.java <outdir>. Texts are plain placeholders, art is one-colour
 * frames, sounds are one-note MIDI clips.
 */
public class GenData {

    // ---- texts (labels 0..203)
    // Sections (loadStrings): s0 always, s1 splash, s2 main menu (incl. awards page), s3 in game.
    static final int[] SECTION = {0, 59, 62, 104, 204};
    /**
     * Every index 0..203 is set below; writeUTF throws NullPointerException on a null label, so a
     * gap stops main at the l file.
     */
    static final String[] L = new String[204];
    static final String[] WORLD = {"meadow", "forest", "desert", "coast", "mountain", "sky"};
    static final String[] RANK = {"Beginner", "Apprentice", "Skilled", "Expert", "Master"};
    static final String[] GRADE = {"Bronze", "Silver", "Gold"};
    static final String[] AWARD = {"Long chain", "Star hunter", "Gold maker", "Big move", "Quick finish"};
    static final String[] AWARD_GOAL = {
        "Clear %s pieces in one chain.", "Use %s stars in one chain.",
        "Clear %s pieces in one chain to drop gold pieces.", "Score %s points in one move.",
        "Finish a level with %s of the time left."};
    static final String[][] AWARD_AT = {{"10", "20", "40"}, {"3", "6", "9"}, {"12", "18", "33"},
        {"35,000", "100,000", "150,000"}, {"half", "two thirds", "three quarters"}};
    static final String[][] MILESTONE = { // title, text; shown before levels MILESTONE_LEVEL[i]
        {"How to play", "Pick a piece, then link touching pieces of the same colour. Press fire on the last piece to clear the chain. Clear enough pieces to fill the goal bar before the time runs out."},
        {"Stars", "White star pieces fit into any chain and add extra points."},
        {"Clock pieces", "A piece with a green corner gives you ten more seconds when you clear it."},
        {"The wanderer", "A dark wanderer roams this board. Every chain through it moves your marker along the bar. Bring your marker up to the time marker to win."},
        {"Locked pieces", "Pieces with a grey corner are locked. Clear a piece next to one to set it free."},
        {"Pink pieces", "Clearing a piece with a pink corner turns three other pieces into stars."},
        {"Gold pieces", "Gold pieces fit into any chain and multiply its points."},
        {"Bonus and joker pieces", "Pieces with a brown corner stay where they are and give 500 points. Pieces with a black corner match any colour."}};
    static final int[] MILESTONE_LEVEL = {1, 4, 7, 10, 13, 21, 31, 41};

    static void texts() {
        // 25 entries, labels 0..24; RANK follows at 25.
        String[] s0 = {"", "Yes", "No", "%1?", "Select", "Back", "Change", "Exit", "Resume", "On", "Off",
            "Options", "Paused", "Help", "Sound", "Exit game", "Reset high scores", "Resume game", "Loading",
            "Main menu", "Reset progress",
            "Arrows or 2, 4, 6, 8 move the cursor. 1, 3, 7 and 9 move along the slanted sides. Press 5 or fire to pick a piece, "
                + "then pick touching pieces of the same colour. Press fire again on the last piece to clear the chain. "
                + "0 or * takes back the last piece. Fill the goal bar before the time bar runs out."
                + "\n\nLonger chains give more points. Star pieces fit into any chain. Clock pieces give ten more seconds. "
                + "Locked pieces open when you clear a piece next to them. Gold pieces multiply the points of a chain."
                + "\n\nEvery tenth level has a wanderer. Chain through it to move your marker along the bar."
                + "\n\nThe left soft key pauses the game. The pause menu lets you resume, change the sound, read this help "
                + "or leave the game.\n\nThe awards page shows your rank and the awards you have earned. Left and right "
                + "turn its pages.",
            "", "Erase all progress, awards and the saved game?", "Delete"};
        System.arraycopy(s0, 0, L, 0, s0.length);
        System.arraycopy(RANK, 0, L, 25, 5);
        // Labels 30..37.
        String[] s30 = {"", "OK", "", "Enter your name", "Menu", "%1. %2 - %3\n", "New high score!", "High scores"};
        System.arraycopy(s30, 0, L, 30, s30.length);
        System.arraycopy(GRADE, 0, L, 38, 3);
        System.arraycopy(AWARD, 0, L, 41, 5);
        // Labels 46..57.
        for (int r = 0; r < 6; r++) { L[46 + r] = "Not this time. Try again."; L[52 + r] = "Well played!"; } // result texts (unused)
        String[] s58 = {"Try again.", "Turn sound on", "Skip", ""};
        System.arraycopy(s58, 0, L, 58, 4);
        // Labels 62..71.
        String[] s62 = {"Main menu", "Version 1.0", "Continue", "New game", "High scores", "About", "More games",
            "A chain puzzle on a hex board. Link pieces of one colour before the time runs out. Art and sound are placeholders.",
            "Press select to open the games page in the browser.", "Awards"};
        System.arraycopy(s62, 0, L, 62, s62.length);
        for (int i = 72; i < 78; i++) L[i] = "";
        // Award a owns labels 78+4a..81+4a: slot 0 shows the Bronze goal, slots 1..3 the goal of
        // grade g-1. For a = 0, g = 2, label 80 reads "Long chain: Silver earned. Clear 20 pieces
        // in one chain."
        for (int a = 0; a < 5; a++)
            for (int g = 0; g < 4; g++)
                L[78 + a * 4 + g] = g == 0 ? AWARD[a] + ": not earned yet. " + goal(a, 0)
                    : AWARD[a] + ": " + GRADE[g - 1] + " earned. " + goal(a, g - 1);
        for (int r = 0; r < 5; r++) L[98 + r] = "Rank: " + RANK[r] + ".";
        L[103] = "Total score: %1.";
        // Must run after labels 78..103 are built, and only once, or the prefix is missing or
        // doubled.
        for (int i = 78; i < 104; i++) L[i] = "\u001b3:" + L[i]; // dark text (colour 3) on the awards page's light box
        String[] s104 = {"Nice move!", "Great move!", "Amazing move!", "Choose a level", "World %1", "Level %1", "Wanderer level"};
        System.arraycopy(s104, 0, L, 104, s104.length);
        // Texts at 111..118, titles at 119..126, both in milestone order.
        for (int i = 0; i < 8; i++) {
            L[111 + i] = MILESTONE[i][1];
            L[119 + i] = MILESTONE[i][0];
        }
        // 14 entries, labels 127..140.
        String[] s127 = {"Level cleared!", "Time is up!", "Start", "Wanderer caught!", "The wanderer got away!",
            "Award earned!",
            "Welcome! Link touching pieces of one colour to clear them, and fill the goal bar before the time runs out.",
            "You have restored every world. The wanderers are at rest now.",
            "Thank you for playing to the end. Play again for a higher score.",
            "Level points ", "Longest chain: ", "Best move ", "Time bonus ", "Total score", };
        System.arraycopy(s127, 0, L, 127, s127.length);
        // Goal of award a at grade g sits at 141 + 3a + g, so 141..155.
        for (int a = 0; a < 5; a++)
            for (int g = 0; g < 3; g++) L[141 + a * 3 + g] = goal(a, g);
        L[156] = "";
        L[157] = "Stage cleared. Nice work, %1.";
        L[158] = "On to the next stage, %1.";
        L[159] = "Good chaining, %1.";
        // World w uses labels 160+5w..164+5w and 194+w; 190..193 lie between these blocks.
        for (int w = 0; w < 6; w++) {
            String n = WORLD[w];
            L[160 + w * 5] = "The " + n + " is waking up. Well done, %1.";
            L[161 + w * 5] = "The " + n + " grows brighter. Keep it up, %1.";
            L[162 + w * 5] = "The " + n + " is nearly whole. One more step, %1.";
            L[163 + w * 5] = "The wanderer of the " + n + " is near. Chain through it to catch it.";
            L[164 + w * 5] = "You caught the wanderer. The " + n + " is complete.";
            L[194 + w] = "The " + n + " is complete";
        }
        L[190] = "The scenery grows";
        L[191] = "World complete";
        L[192] = "";
        L[193] = "Thank you for playing!";
        // Labels 200..203; rank 0 gets no entry.
        for (int r = 1; r < 5; r++) L[199 + r] = "New rank: " + RANK[r] + "!";
    }

    /**
     * Puts the threshold in place of "%s": goal(3, 1) gives "Score 100,000 points in one move."
     */
    static String goal(int award, int grade) {
        return AWARD_GOAL[award].replace("%s", AWARD_AT[award][grade]);
    }

    // ---- palette (entries 1..N)
    static final int[] PAL = {
        0xFFFFFF, 0x000000, 0x808080, 0x303848, 0xC8C8D0,                       // 1 white 2 black 3 grey 4 cell 5 box edge
        0xE02828, 0x28B838, 0x2850E0, 0xF0D820, 0x9838D0, 0x20C8D0, 0xF08018,   // 6..12 kinds 2..8
        0xE8E8F8, 0xD8A010, 0xF0C040, 0xB88008, 0xFFE080, 0xA07000,             // 13 star (9), 14..18 gold (10) + variants
        0xFF58B0, 0x98F030, 0x58687C, 0x8C5020, 0x181818,                       // 19..23 sides 1..5
        0xFFF0A0, 0x90A8C0, 0xA0D0FF, 0xFFFFC0, 0xF0F0FF, 0xFF3030, 0xFFFFE8,   // 24 burst 25 lock 26 pulse 27 glow 28 wsel 29 warn 30 flash
        0xFFE0F0, 0x80FFC0, 0x707890, 0x404858, 0x40C060, 0xF0F0F0, 0xFF8040,   // 31 particle 32 wing 33 icon 34 bar 35 fill 36 knob 37 marker
        0xF8F0D0, 0x5868A0, 0xE0E0E8, 0x4060A0, 0x6080C0, 0x305090, 0x905030,   // 38 digit 39 popup 40 msg 41,42 bands 43,44 splash
        0xF0E090, 0x90C0E0, 0x505050, 0xB07040, 0xC0C0C8, 0xE0B030,             // 45 arrow 46 tag 47..50 award grade 0..3
        0x7090A0, 0x60A070, 0xA0A050, 0xC08050, 0xC05080, 0xA0C0E0, 0x8080C0,   // 51..55 ranks 56 milestone 57 loading
        0x400060, 0x004060, 0x604000, 0x006040, 0x600020, 0x202060,             // 58..63 wanderer per world
        0x60A040, 0x80C050, 0x40C0A0, 0xF0E060, 0x508030,                       // 64.. world art: base, layer 1..3, tile
        0x306030, 0x407838, 0x20A070, 0xC0A040, 0x284018,
        0xD8B870, 0xE8C888, 0xC89050, 0x80B0D0, 0xB08850,
        0x5090C0, 0xE0D0A0, 0x3070A0, 0xFFFFFF, 0xC0B080,
        0x707880, 0x909AA0, 0xE8F0F8, 0x506070, 0x605848,
        0x80B8F0, 0xD0E8FF, 0xFFF0C0, 0xA0C8F0, 0x6090C0};
    /**
     * These are palette indices, so each names PAL[index - 1]; index 0 has no colour here.
     */
    static final int WHITE = 1, GREY = 3, CELL = 4, EDGE = 5, KIND = 6, GOLD = 14, SIDE = 19,
        BURST = 24, LOCK = 25, PULSE = 26, GLOW = 27, WSEL = 28, WARN = 29, FLASH = 30, PARTICLE = 31, WING = 32,
        ICON = 33, BAR = 34, FILL = 35, KNOB = 36, MARKER = 37, DIGIT = 38, POPUP = 39, MSG = 40, BAND = 41,
        SPLASH = 43, ARROW = 45, TAG = 46, AWARDC = 47, RANKC = 51, MILE = 56, LOADC = 57, WANDER = 58, WORLDC = 64;

    // ---- frames 0..202
    static final int NF = 203;
    /**
     * FC holds a palette index, written as one byte per pixel.
     */
    static final int[] FW = new int[NF], FH = new int[NF], FC = new int[NF];
    /**
     * Null means the frame has no copies.
     */
    static final int[][] COPIES = new int[NF][];
    // frame ranges per group, in slot order (loadGroup(g) fills st[34+g]..st[35+g]-1)
    static final int[][][] GROUPS = {
        {{0, 59}, {119, 124}, {147, 159}, {164, 171}, {202, 202}},   // g0: startup, kept
        {{60, 60}},                                                // g1: splash only
        {{61, 118}, {125, 146}, {160, 163}, {172, 201}}};          // g2: while a game runs

    /** Frames a..b get size w x h and colour c, stepping the colour by dc per frame. */
    static void f(int a, int b, int w, int h, int c, int dc) {
        // For example, f(55, 59, 48, 48, RANKC, 1) colours frames 55..59 with indices 51..55.
        for (int i = a; i <= b; i++) { FW[i] = w; FH[i] = h; FC[i] = c + (i - a) * dc; }
    }

    static void frames() {
        f(0, 1, 10, 16, ARROW, 0);            // page arrows
        // Setting the width after f gives the middle piece its own width.
        f(2, 4, 18, 14, BAR, 0); FW[3] = 33;  // loading bar frame: caps 18, middle 33
        f(5, 7, 18, 10, FILL, 0); FW[6] = 33; // loading bar fill
        f(8, 13, 8, 8, GREY, 0);              // not used
        f(14, 19, 16, 16, TAG, 0);            // inline tags 10..15
        f(20, 25, 24, 24, TAG, 0);            // inline tags 21..26
        f(26, 26, 16, 9, EDGE, 0);            // dialog edge tile (border 9, step 16)
        f(27, 27, 9, 9, WHITE, 0);            // dialog corner
        f(28, 28, 400, 24, BAND, 0);          // background bands, 400 px repeat
        f(29, 29, 400, 16, BAND + 1, 0);
        f(30, 30, 160, 60, SPLASH + 1, 0);    // splash picture 2
        // Frame 31 + 4a + g is award a at grade g, coloured AWARDC + g.
        for (int i = 31; i <= 50; i++) f(i, i, 48, 48, AWARDC + (i - 31) % 4, 0); // award a, grade g
        f(51, 54, 48, 48, GREY, 0);           // tags 120..123 only
        f(55, 59, 48, 48, RANKC, 1);          // rank pictures
        f(60, 60, 160, 60, SPLASH, 0);        // splash picture 1
        f(61, 61, 25, 25, CELL, 0);           // cell background
        f(62, 70, 24, 24, KIND, 1);           // pieces kind 2..10 (70 = gold, variant 0)
        f(71, 74, 24, 24, GOLD + 1, 1);       // gold variants 1..4
        f(75, 78, 8, 8, SIDE, 1);             // side marks 1..4 (top-left corner of a piece)
        f(79, 79, 12, 12, SIDE + 4, 0);       // side mark 5, also burst step 0
        f(80, 84, 24, 24, BURST, 0);          // burst steps 1..5
        f(85, 90, 36, 36, LOCK, 0);           // lock break at cell-6
        f(91, 97, 25, 25, PULSE, 0);          // pulse at cell
        f(98, 104, 35, 35, GLOW, 0);          // circle of light at cell-5
        f(105, 108, 28, 28, WSEL, 0);         // wanderer selected
        f(109, 112, 28, 28, WARN, 0);         // wanderer warning
        f(113, 118, 39, 39, FLASH, 0);        // flash at cell-7
        f(119, 124, 6, 6, PARTICLE, 0);       // particles, centred
        f(125, 125, 12, 12, WING, 0);         // wing, centred
        f(126, 127, 20, 16, ICON, 0);         // soft-key icons (127 also halo on levels 1..9)
        f(128, 133, 28, 28, WANDER, 1);       // wanderer / halo / time marker of world 1..6
        f(134, 136, 8, 12, BAR, 0); FW[135] = 12;   // bar A: cap, segment, end
        f(137, 137, 12, 8, FILL, 0);          // bar A fill segment
        f(138, 138, 8, 16, KNOB, 0);          // bar A knob
        f(139, 141, 8, 12, BAR, 0); FW[140] = 12;   // bar B: cap, segment, end
        f(142, 142, 12, 8, FILL, 0);          // bar B fill segment
        f(143, 145, 8, 12, BAR, 0); FW[144] = 12;   // bar B knob = wanderer bar cap; segment, end
        f(146, 146, 14, 14, MARKER, 0);       // player marker
        // Frame 158 (',') is narrowed to 6.
        f(147, 159, 12, 19, DIGIT, 0); FW[158] = 6; // digits 0..9, '.', ',', ':'
        f(160, 160, 100, 90, POPUP, 0);       // popup sliding in from the right
        f(161, 161, 16, 9, MSG, 0);           // message box edge
        f(162, 162, 9, 9, WHITE, 0);          // message box corner
        f(163, 163, 25, 25, MILE, 0);         // message box icon
        f(164, 171, 96, 48, MILE, 0);         // milestone pictures
        int[][] art = {{180, 120}, {180, 40}, {120, 40}, {140, 24}, {80, 40}}; // base, layers 1..3, board tile
        for (int w = 0; w < 6; w++)
            for (int k = 0; k < 5; k++) f(172 + w * 5 + k, 172 + w * 5 + k, art[k][0], art[k][1], WORLDC + w * 5 + k, 0);
        f(202, 202, 100, 100, LOADC, 0);      // loading picture
        // Each listed frame takes three more slots for its copies, kinds 1..3; see main.
        for (int b : new int[] {26, 27, 161, 162}) COPIES[b] = new int[] {1, 2, 3};
    }

    // ---- sounds 0..8 (type 1 = audio/midi)
    // 0 title (group 0); 1..3 level music, 4 wanderer level, 5 low time, 6 summary, 7 cleared, 8 time up (group 1)
    static final int[] NOTE = {60, 64, 67, 72, 55, 76, 62, 79, 48};
    /**
     * Length in ms. It is also the note's tick count, since one tick is one ms.
     */
    static final int[] MS = {1200, 1000, 1000, 1000, 800, 400, 1000, 600, 600};

    static byte[] midi(int note, int ms) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // The header gives 500 ticks per quarter, so 500000 us per quarter makes one tick one ms.
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // 500000 us per quarter
        t.write(new byte[] {0, (byte) 0x90, (byte) note, 80});                   // note on at 0
        // The delta is a MIDI variable-length number, high 7-bit groups first with bit 7 set. For
        // 1200 ms the bytes are 0x89, then 0x30.
        for (int sh = 21; sh > 0; sh -= 7) if (ms >> sh != 0) t.write(0x80 | (ms >> sh & 0x7F));
        t.write(ms & 0x7F);                                                      // delta = ms ticks (1 tick = 1 ms)
        // Note off after that delta, then end of track at delta 0.
        t.write(new byte[] {(byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(m);
        // Format 0, one track, 500 ticks per quarter. The track length goes before the track
        // bytes.
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(500);
        d.writeBytes("MTrk"); d.writeInt(t.size()); t.writeTo(d);
        return m.toByteArray();
    }

    // ---- b0 layout
    static final String[] KEYS = {" 0", ".,?!'-&@:;()/+1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Each offset is the previous one plus its length (62 + 60 * 98 = 5942, ..., PALTAB + 168 =
     * 6144). Bytes 6172..6187 stay zero.
     */
    static final int LEVELS = 62, LEVEL_LEN = 98, SCENERY = 5942, HEX = 5948, ROT = 5960, PALTAB = 5976,
        FRAMETAB = 6144, MILES = 6188, B0_LEN = 6196;
    static final byte[] HEX_DIRS = {0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0}; // up, up-right, down-right, down, down-left, up-left
    static final byte[] ROTATION = {0, -1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0};
    /**
     * One byte per world 1..6.
     */
    static final byte[] SCENERY_Y = {30, 36, 24, 40, 20, 44};
    /**
     * Seven entries, copied to pal[35..41].
     */
    static final int[] SKY = {0x9CD8F0, 0x7CB0A0, 0xF0D8A0, 0x88C8F0, 0xB0C0D0, 0xD8ECFF, 0xD8ECFF};

    /** Level chunk L (1..60): start cell, time s (u16), goal, interval, 9 kind weights, 3 side weights, 81 cells. */
    static byte[] level(int lv) {
        // w is the world 1..6 and s the stage 1..10. kinds grows from 3 on level 1 to 7 on level
        // 60; level 16 gives 3 + 60/59 = 4.
        int w = (lv - 1) / 10 + 1, s = (lv - 1) % 10 + 1, kinds = 3 + (lv - 1) * 4 / 59;
        // Levels 10, 20, ..., 60.
        boolean wander = s == 10;
        // Level 1 gets 90 s and level 59 gets 59 s. Wanderer levels go from 80 down to 60.
        int time = wander ? 80 - 4 * (w - 1) : 90 - 2 * (s - 1) - 3 * (w - 1);
        int goal = wander ? 30 + 6 * (w - 1) : 25 + 5 * (w - 1) + 2 * (s - 1);
        byte[] c = new byte[LEVEL_LEN];
        // Start cell 44 only on wanderer levels of worlds 1..3; -1 elsewhere.
        c[0] = (byte) (wander && w <= 3 ? 44 : -1);
        // Time is a big-endian u16. The goal is at most 66, so one byte holds it.
        c[1] = (byte) (time >> 8); c[2] = (byte) time; c[3] = (byte) goal;
        // 20 on level 10 down to 10 on level 60; -1 on other levels.
        c[4] = (byte) (wander ? 20 - 2 * (w - 1) : -1);
        // Equal weights for kinds 2..kinds+1, at most c[5..11]; the rest stay 0.
        for (int k = 0; k < kinds; k++) c[5 + k] = 10;
        c[12] = (byte) (lv >= 4 ? 1 : 0);     // kind 9 (star)
        c[13] = (byte) (lv >= 31 ? 1 : 0);    // kind 10 (gold)
        c[14] = 30;                           // side 0
        c[15] = (byte) (lv >= 21 ? 1 : 0);    // side 1 (pink)
        c[16] = (byte) (lv >= 7 ? 1 : 0);     // side 2 (clock)
        // Nine rows of nine, indexed row * 9 + column.
        byte[] cell = new byte[81];
        Arrays.fill(cell, (byte) -1);         // rolled
        cell[72] = 2; cell[80] = 3;           // two fixed plain pieces: the board always holds a kind 2..8
        if (w >= 3) cell[0] = cell[8] = 0;    // holes in the top corners
        if (w >= 4) cell[75] = cell[77] = 0;  // holes near the bottom
        // Low nibble is the kind, high nibble the side, as with the 0x40 and 0x50 pieces below.
        // Row 4, columns 2, 4, 6; with 3 kinds on levels 13..15 these get kinds 3, 4, 2.
        if (!wander && lv >= 13) for (int col = 2; col <= 6; col += 2) cell[36 + col] = (byte) (0x30 | 2 + col / 2 % kinds);
        if (!wander && lv >= 41) {
            cell[58] = 0x40 | 2;              // row 6: bonus piece
            cell[21] = 0x50 | 3; cell[23] = 0x50 | 4;   // row 2: jokers
        }
        if (lv == 1) {                        // first level: two rows of one colour to learn chaining on, a gap in the middle
            c[3] = 12;
            for (int col = 0; col < 8; col++) cell[63 + col] = cell[72 + col] = 2;
            cell[58] = 0; cell[49] = 2;       // row 6 column 4 is no cell; row 5 column 4 matches the rows below it
        }
        // Cells follow the 17 header bytes: 17 + 81 = LEVEL_LEN.
        System.arraycopy(cell, 0, c, 17, 81);
        return c;
    }

    /**
     * Big-endian: the shift is 24 - 8k, so k = 0 is the top byte.
     */
    static void put(byte[] b, int off, int[] ints) {
        for (int i = 0; i < ints.length; i++)
            for (int k = 0; k < 4; k++) b[off + i * 4 + k] = (byte) (ints[i] >> 24 - 8 * k);
    }

    /**
     * In each RGB channel, b's share is num/den, rounded down: mix(0, 0xE02828, 2, 4) = 0x701414.
     */
    static int mix(int a, int b, int num, int den) {
        int r = 0;
        for (int sh = 0; sh < 24; sh += 8)
            r |= (((a >> sh & 255) * (den - num) + (b >> sh & 255) * num) / den) << sh;
        return r;
    }

    static byte[] b0() {
        byte[] b = new byte[B0_LEN];
        int p = 0;
        // Key characters fill bytes 0..50. b[51 + k] is where key k's characters start and b[61]
        // is the end, so key k spans b[51 + k]..b[52 + k] - 1. More characters would overrun this
        // table.
        for (int k = 0; k < 10; k++) {
            b[51 + k] = (byte) p;
            for (char ch : KEYS[k].toCharArray()) b[p++] = (byte) ch;
        }
        b[61] = (byte) p;
        // Level lv starts at 62 + (lv - 1) * 98; level 60 ends at SCENERY.
        for (int lv = 1; lv <= 60; lv++) System.arraycopy(level(lv), 0, b, LEVELS + (lv - 1) * LEVEL_LEN, LEVEL_LEN);
        System.arraycopy(SCENERY_Y, 0, b, SCENERY, 6);
        System.arraycopy(HEX_DIRS, 0, b, HEX, 12);
        System.arraycopy(ROTATION, 0, b, ROT, 16);
        int[] pal = new int[42];              // 0..34: 5-step gradients of kinds 2..8; 35..41: sky above the board tile
        for (int k = 0; k < 7; k++)
            for (int j = 0; j < 5; j++) pal[k * 5 + j] = j < 2 ? mix(0, PAL[KIND - 1 + k], j + 2, 4) : mix(PAL[KIND - 1 + k], 0xFFFFFF, j - 2, 4);
        System.arraycopy(SKY, 0, pal, 35, 7);
        put(b, PALTAB, pal);
        // First world-art frame of worlds 1..6; the seventh entry repeats world 6.
        put(b, FRAMETAB, new int[] {172, 177, 182, 187, 192, 197, 197});
        // One byte per entry; every level here is below 128.
        for (int i = 0; i < 8; i++) b[MILES + i] = (byte) MILESTONE_LEVEL[i];
        return b;
    }

    // ---- i: header, st[421], co[235]
    static final int[] SLOT = new int[NF];
    static final int[] GROUP_START = new int[4];

    /**
     * Layout: 0..28 keys, 29..33 sections, 34..37 group starts, 45..247 frame slots, 248..260
     * sounds, 261..304 pages, 318..328 menus and 329..420 items, which fill the array exactly. It
     * reads SLOT and GROUP_START, so call it only after the g files are written.
     */
    static short[] st() {
        short[] st = new short[421];
        short[] keys = {-1, -1, -1, -1, 27, 82, 26, 84, 25, 83, 29, 80, 28, 86, 25, 83, 8, -1, -1,
            25, 83, 8, -1, 27, 82, 26, 84, 78, 72};  // 0..28, key = raw code + 30
        System.arraycopy(keys, 0, st, 0, keys.length);
        // Section s spans labels st[29 + s]..st[30 + s] - 1.
        for (int s = 0; s < 5; s++) st[29 + s] = (short) SECTION[s];
        // Group g spans slots st[34 + g]..st[35 + g] - 1.
        for (int g = 0; g < 4; g++) st[34 + g] = (short) GROUP_START[g];
        for (int f = 0; f < NF; f++) st[45 + f] = (short) SLOT[f];
        st[248] = 1; st[249] = 8; st[250] = 0; st[251] = 1;     // sound groups: 0 = {0}, 1 = {1..8}
        for (int i = 0; i < 9; i++) st[252 + i] = (short) i;
        short[] pages = {
            0, 62, 9, 16, 1, 2, 4, 17, 6, 3, 5, -1,  // p0  menu 0 main (item 15 goes in after 3)
            0, 11, 3, 0, 7, 18,                      // p12 menu 1 options
            0, 12, 5, 10, 22, 2, 11, 5,              // p18 menu 2 pause (22 help over the board, 11 leave)
            1, 67, 1, 69,                            // p26 menu 3 about (+ labels[63])
            1, 66, 2, 0,                             // p30 menu 4 high scores
            1, 68, 1, 70,                            // p34 menu 6 more games
            2, 71,                                   // p38 menu 7 awards (custom page)
            1, 13, 1, 21};                           // p40 menu 8 help
        System.arraycopy(pages, 0, st, 261, pages.length);
        // Start of each menu's record within the pages block at st[261].
        short[] menus = {0, 12, 18, 26, 30, 0, 34, 38, 40, 0, 0};
        System.arraycopy(menus, 0, st, 318, menus.length);
        // Item n sits at st[329 + 4n].
        short[] items = {           // kind, arg, state, label
            4, 0, 0, 14,   3, 0, 0, 65,   1, 1, 0, 11,   1, 3, 0, 67,    // 0 sound, 1 new, 2 options, 3 about
            1, 4, 0, 66,   2, 1, 0, 15,   1, 8, 0, 13,   2, 1, 0, 16,    // 4 scores, 5 exit, 6 help, 7 reset scores
            0, 0, 2, 0,    2, 1, 0, 59,   2, 0, 0, 17,   3, 0, 0, 19,    // 8 -, 9 sound prompt, 10 resume, 11 main menu
            2, 0, 0, 5,    2, 0, 0, 1,    2, 0, 0, 2,    1, 6, 0, 68,    // 12 back, 13 yes, 14 no, 15 more games
            3, 0, 2, 64,   1, 7, 0, 71,   3, 1, 0, 20,   0, 0, 2, 0,     // 16 continue, 17 awards, 18 reset progress, 19
            0, 0, 2, 0,    0, 0, 2, 0,    3, 0, 0, 13};                  // 20, 21, 22 help in game
        System.arraycopy(items, 0, st, 329, items.length);
        return st;
    }

    // ---- main
    public static void main(String[] args) throws Exception {
        Path out = Paths.get(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        // Both fill the tables that the files below read, so they run first.
        texts();
        frames();

        // l: sections back to back, co[0..3] = their offsets
        DataOutputStream ld = begin();
        // Offsets are from the start of l. DataOutputStream has no buffer of its own, so size() is
        // the byte count so far.
        int[] secOff = new int[4];
        for (int s = 0; s < 4; s++) {
            secOff[s] = ld.size();
            for (int i = SECTION[s]; i < SECTION[s + 1]; i++) ld.writeUTF(L[i]);
        }
        save(out, "l");

        // p: one palette
        DataOutputStream pd = begin();
        pd.writeByte(1);
        // The count includes index 0; only entries 1..N are written.
        pd.writeByte(PAL.length + 1);
        // RGB888 to RGB565, keeping the top 5, 6 and 5 bits of red, green and blue: 0xE02828
        // becomes 0xE145.
        for (int c : PAL) pd.writeShort((c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31));
        save(out, "p");

        // g0..g2: one record per frame, copies right after their base slot
        int slot = 0;
        // Slots are numbered across all three files, not per file.
        for (int g = 0; g < 3; g++) {
            GROUP_START[g] = slot;
            DataOutputStream gd = begin();
            for (int[] r : GROUPS[g])
                for (int f = r[0]; f <= r[1]; f++) {
                    SLOT[f] = slot;
                    // Record: width, height, a zero byte, width * height palette indices, copy
                    // count, copy kinds.
                    gd.writeShort(FW[f]); gd.writeShort(FH[f]); gd.writeByte(0);
                    byte[] px = new byte[FW[f] * FH[f]];
                    Arrays.fill(px, (byte) FC[f]);
                    gd.write(px);
                    int[] k = COPIES[f] == null ? new int[0] : COPIES[f];
                    gd.writeByte(k.length);
                    for (int kind : k) gd.writeByte(kind);
                    // Copies take the slots right after their base frame.
                    slot += 1 + k.length;
                }
            save(out, "g" + g);
        }
        // End of group 2, so st() can bound it too.
        GROUP_START[3] = slot;

        // s: sounds 0..8 back to back
        DataOutputStream sd = begin();
        int[] sndOff = new int[9], sndLen = new int[9];
        for (int i = 0; i < 9; i++) {
            byte[] m = midi(NOTE[i], MS[i]);
            // Offsets are from the start of s.
            sndOff[i] = sd.size(); sndLen[i] = m.length;
            sd.write(m);
        }
        save(out, "s");

        // Written straight from the array; the shared buffer still holds s.
        Files.write(out.resolve("b0"), b0());

        // i
        int[] co = new int[235];
        System.arraycopy(secOff, 0, co, 0, 4);
        for (int i = 0; i < 9; i++) { co[4 + i] = sndOff[i]; co[13 + i] = MS[i]; co[22 + i] = sndLen[i]; }
        for (int lv = 1; lv <= 60; lv++) {
            // Level lv's triple starts at 31 + 3(lv + 1). Level 1 fills co[37..39] with 0, 62, 98,
            // and level 60 ends at co[216].
            int e = 31 + (lv + 1) * 3;
            co[e] = 0; co[e + 1] = LEVELS + (lv - 1) * LEVEL_LEN; co[e + 2] = LEVEL_LEN;
        }
        // 42 ints at 4 bytes each.
        co[226] = 0; co[227] = PALTAB; co[228] = 42 * 4;
        co[229] = 0; co[230] = FRAMETAB; co[231] = 7 * 4;
        DataOutputStream id = begin();
        // One type byte per sound, 1 for MIDI.
        for (int i = 0; i < 9; i++) id.writeByte(1);
        // st() must run here, after the frame loop has set SLOT and GROUP_START.
        for (short v : st()) id.writeShort(v);
        for (int v : co) id.writeInt(v);
        save(out, "i");

        System.out.println("GenData: wrote i l p g0 g1 g2 s b0 to " + out);
    }

    /**
     * begin() replaces this buffer, so each file must be saved before the next begin().
     */
    static ByteArrayOutputStream buf;

    static DataOutputStream begin() {
        return new DataOutputStream(buf = new ByteArrayOutputStream());
    }

    static void save(Path dir, String name) throws IOException {
        Files.write(dir.resolve(name), buf.toByteArray());
    }
}
