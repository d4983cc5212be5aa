import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Numbers, resource packs, string banks and sounds. A pack ("/0" .. "/11") is u16 N, N+1 u32
 * offsets from the first data byte, then the data (entry i = bytes [off[i], off[i + 1])); all
 * numbers big-endian. The readers below say what each reads inside an entry.
 *
 * The only instance is the player listener that tells when a channel stops.
 */
final class MathUtil implements PlayerListener {

    // =========================================================================
    // Numbers
    // =========================================================================

    /** Set by GameScreen; every random number comes from it. */
    static Random random;

    /** sin of 256 steps a turn, scaled by 256 (sinTable[64] = 256). */
    static int[] sinTable;

    /**
     * tan of the half steps 0.5 .. 31.5, scaled by 65536: the bounds between the angles 0 .. 32 of
     * the first octant, for angleOf.
     */
    static long[] tanBounds;

    /**
     * Builds the sine table and the bounds angleOf uses. Called once, before any other member.
     */
    static final void init() {
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            double angle = i * Math.PI / 128.0;
            sinTable[i] = (int) Math.floor(Math.sin(angle) * 256.0 + 0.5);
        }
        tanBounds = new long[32];
        for (int i = 0; i < 32; i++) {
            double angle = (i + 0.5) * Math.PI / 128.0;
            tanBounds[i] = (long) Math.floor(Math.tan(angle) * 65536.0 + 0.5);
        }
        listener = new MathUtil();
    }

    /** A random integer in [lo, hi); lo when the range is empty. */
    static final int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    /** True when a and b have the same sign (0 counts as positive). */
    static final boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    /** sin of angle a (256 steps a turn, any int), scaled by 256. */
    static final int sin(int angle) {
        return sinTable[angle & 0xFF];
    }

    /** cos of angle a (256 steps a turn, any int), scaled by 256. */
    static final int cos(int angle) {
        return sinTable[(angle + 64) & 0xFF];
    }

    /**
     * The angle (0..255, 256 steps a turn, counter-clockwise from +x with y up) of the vector
     * (dx, dy): the inverse of (cos, sin). Works for any int arguments; (0, 0) gives 0.
     */
    static final int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long x = dx < 0 ? -(long) dx : dx;
        long y = dy < 0 ? -(long) dy : dy;
        int angle;
        if (y <= x) {
            angle = octantAngle(y, x);
        } else {
            angle = 64 - octantAngle(x, y);
        }
        if (dx < 0) {
            angle = 128 - angle;
        }
        if (dy < 0) {
            angle = 256 - angle;
        }
        return angle & 0xFF;
    }

    /** atan(num / den) in 0..32 for 0 <= num <= den, den > 0, rounded to the nearest step. */
    private static int octantAngle(long num, long den) {
        long scaledNum = num << 16;
        int angle = 0;
        while (angle < 32 && scaledNum > den * tanBounds[angle]) {
            angle++;
        }
        return angle;
    }

    // =========================================================================
    // Byte helpers (save record, level records): big-endian
    // =========================================================================

    static final short readShort(byte[] b, int off) {
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    static final int readInt(byte[] b, int off) {
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
                | (b[off + 3] & 0xFF);
    }

    static final long readLong(byte[] b, int off) {
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    static final void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static final void writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) (v >> 32));
        writeInt(b, off + 4, (int) v);
    }

    // =========================================================================
    // Resource packs (one open at a time)
    // =========================================================================

    /** Name of the open pack, or null. */
    static String packName;
    /** The open pack, positioned packPos bytes after its first data byte. */
    static DataInputStream pack;
    static int packPos;
    /** Entry i of the open pack is the data bytes [packOffsets[i], packOffsets[i + 1]). */
    static int[] packOffsets;

    /**
     * Opens pack name ("/0" .. "/11"), closing another open one. Nothing happens when that pack
     * is already open, so a batch of reads keeps its place.
     */
    static final void beginLoad(String name) throws Exception {
        if (pack != null && name.equals(packName)) {
            return;
        }
        endLoad();
        openPack(name);
    }

    private static void openPack(String name) throws IOException {
        InputStream in = MathUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        pack = new DataInputStream(in);
        packName = name;
        int count = pack.readUnsignedShort();
        packOffsets = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            packOffsets[i] = pack.readInt();
        }
        packPos = 0;
    }

    /** Moves the open pack to data byte pos, reopening it to go back. */
    private static void seek(int pos) throws IOException {
        if (pos < packPos) {
            String name = packName;
            endLoad();
            openPack(name);
        }
        while (packPos < pos) {
            long skipped = pack.skip(pos - packPos);
            if (skipped <= 0) {
                pack.readByte();
                skipped = 1;
            }
            packPos += (int) skipped;
        }
    }

    /** Closes the open pack; harmless when none is open. */
    static final void endLoad() {
        if (pack != null) {
            try {
                pack.close();
            } catch (IOException e) {
            }
        }
        pack = null;
        packName = null;
        packOffsets = null;
        packPos = 0;
    }

    /** The whole of entry of the open pack. */
    static final byte[] readBytes(int entry) throws Exception {
        int start = packOffsets[entry];
        byte[] data = new byte[packOffsets[entry + 1] - start];
        seek(start);
        pack.readFully(data);
        packPos += data.length;
        return data;
    }

    /** Positions the open pack at the start of entry for readByte / readInt / readVarInt. */
    static final void openStream(int entry) throws Exception {
        seek(packOffsets[entry]);
    }

    /** Next byte of the open pack, sign-extended. */
    static final int readByte() throws Exception {
        int value = pack.readByte();
        packPos++;
        return value;
    }

    /** Next 4 bytes of the open pack as a big-endian int. */
    static final int readInt() throws Exception {
        int value = pack.readInt();
        packPos += 4;
        return value;
    }

    /**
     * Next unsigned variable-length number of the open pack: 7 bits a byte, most significant
     * group first, bit 7 set on every byte but the last.
     */
    static final int readVarInt() throws Exception {
        int value = 0;
        int nextByte;
        do {
            nextByte = pack.readUnsignedByte();
            packPos++;
            value = (value << 7) | (nextByte & 0x7F);
        } while ((nextByte & 0x80) != 0);
        return value;
    }

    /** Images of the /6 range loaded by beginLoadRange (index = entry - first), or null. */
    static Image[] loadingImage;

    /** Decodes the PNG entries first .. end-1 of pack name into loadingImage. flags: unused (-1). */
    static final void beginLoadRange(String name, int first, int end, int flags) throws Exception {
        beginLoad(name);
        Image[] images = new Image[end - first];
        for (int i = first; i < end; i++) {
            byte[] data = readBytes(i);
            images[i - first] = Image.createImage(data, 0, data.length);
        }
        loadingImage = images;
    }

    /** Drops the images of beginLoadRange. */
    static final void freeTextures() {
        loadingImage = null;
    }

    /** The mutable 192x208 image of the scrolling tile buffer. */
    static final Image createBuffer(int unused) {
        return Image.createImage(192, 208);
    }

    // =========================================================================
    // Strings
    // =========================================================================

    /** The loaded string bank. */
    static String[] strings;

    /** Loads string bank (entry) bank of pack name: u16 count, then count readUTF strings. */
    static final void loadStrings(String name, int bank) throws Exception {
        beginLoad(name);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(bank)));
        String[] bankStrings = new String[in.readUnsignedShort()];
        for (int i = 0; i < bankStrings.length; i++) {
            bankStrings[i] = in.readUTF();
        }
        strings = bankStrings;
    }

    /** String id of the loaded bank. */
    static final String getText(int id) {
        return strings[id];
    }

    static final void clearStrings() {
        strings = null;
    }

    // =========================================================================
    // Sounds (channel 0 music, 1 effects). Every media failure is swallowed, so a machine with
    // no sound device plays nothing and goes on.
    // =========================================================================

    /** Overall volume 0..100; 0 = sound off. */
    static int volume = 100;

    /** Loaded sound files by sound id (entries of /10). */
    static byte[][] sounds;

    /** Per channel: its player, sound id, mode, volume, and whether it plays or was paused. */
    static Player[] players;
    static int[] channelSound;
    static int[] channelMode;
    static int[] channelVolume;
    static boolean[] playing;
    static boolean[] paused;
    /** Per channel: when a sound played once ends at the latest (ms), in case no event comes. */
    static long[] channelEnd;

    static MathUtil listener;

    private MathUtil() {
    }

    /** Sets up channels sound channels with nothing loaded. */
    static final void initResources(int channels) {
        sounds = new byte[16][];
        players = new Player[channels];
        channelSound = new int[channels];
        channelMode = new int[channels];
        channelVolume = new int[channels];
        playing = new boolean[channels];
        paused = new boolean[channels];
        channelEnd = new long[channels];
        for (int i = 0; i < channels; i++) {
            channelSound[i] = -1;
        }
    }

    /** Stops every channel and drops the sounds, strings, textures and the open pack. */
    static final void freeResources() {
        freeSounds();
        clearStrings();
        freeTextures();
        endLoad();
    }

    /** Loads sound id (entry id of pack name) so that playSound can play it. */
    static final void loadSound(String name, int id) throws Exception {
        beginLoad(name);
        byte[] data = readBytes(id);
        if (id >= sounds.length) {
            byte[][] grown = new byte[id + 16][];
            System.arraycopy(sounds, 0, grown, 0, sounds.length);
            sounds = grown;
        }
        sounds[id] = data;
    }

    /** Unloads sound id, stopping the channels that play it. */
    static final void unloadSound(int id) {
        if (id < 0 || id >= sounds.length) {
            return;
        }
        for (int ch = 0; ch < players.length; ch++) {
            if (channelSound[ch] == id) {
                stopChannel(ch);
                channelSound[ch] = -1;
                paused[ch] = false;
            }
        }
        sounds[id] = null;
    }

    /** Stops every channel and unloads every sound. */
    static final void freeSounds() {
        for (int ch = 0; ch < players.length; ch++) {
            stopChannel(ch);
            channelSound[ch] = -1;
            paused[ch] = false;
        }
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = null;
        }
    }

    /**
     * Plays sound id on channel (0 music, 1 effects), replacing what it played. mode 1 = once,
     * 2 = looping; vol = 0..100 of the overall volume. delay: unused (0). With the sound off the
     * sound is kept as paused, for applyVolume to start when the sound is turned on.
     */
    static final void playSound(int channel, int id, int mode, int vol, int delay) {
        stopChannel(channel);
        channelSound[channel] = id;
        channelMode[channel] = mode;
        channelVolume[channel] = vol;
        paused[channel] = false;
        if (volume <= 0) {
            paused[channel] = true;
            return;
        }
        byte[] data = id >= 0 && id < sounds.length ? sounds[id] : null;
        if (data == null || data.length == 0) {
            return;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (player == null) {
                return;
            }
            players[channel] = player;
            player.addPlayerListener(listener);
            player.realize();
            player.prefetch();
            setLevel(player, volume * vol / 100);
            if (mode == 2) {
                player.setLoopCount(-1);
            }
            playing[channel] = true;
            channelEnd[channel] = System.currentTimeMillis() + wavMillis(data) + 100;
            player.start();
        } catch (Throwable e) {
            stopChannel(channel);
        }
    }

    /**
     * True while channel plays: until its player stops, and for a sound played once no longer
     * than its length (a player that cannot sound may never report its end). flag: unused (true).
     */
    static final boolean checkSound(int channel, boolean flag) {
        return playing[channel]
                && (channelMode[channel] == 2 || System.currentTimeMillis() < channelEnd[channel]);
    }

    /** Length in ms of a PCM WAVE file: data bytes after the 44-byte header / byte rate. */
    private static long wavMillis(byte[] data) {
        if (data.length < 44) {
            return 0;
        }
        int byteRate = (data[28] & 0xFF) | (data[29] & 0xFF) << 8 | (data[30] & 0xFF) << 16
                | (data[31] & 0xFF) << 24;
        if (byteRate <= 0) {
            return 0;
        }
        return (data.length - 44) * 1000L / byteRate;
    }

    /** Pauses channel: stops it, to be started again by playMusic. */
    static final void stopMusic(int channel) {
        if (playing[channel]) {
            stopChannel(channel);
            paused[channel] = true;
        }
    }

    /** Starts again the sound of channel that stopMusic paused (from its start). */
    static final void playMusic(int channel) {
        if (paused[channel]) {
            playSound(channel, channelSound[channel], channelMode[channel], channelVolume[channel], 0);
        }
    }

    /**
     * Sets the overall volume to newVolume (0 = sound off: every channel is paused). restart:
     * start again the paused channels when the sound is on.
     */
    static final void applyVolume(int newVolume, boolean restart) {
        volume = newVolume;
        for (int ch = 0; ch < players.length; ch++) {
            if (newVolume <= 0) {
                stopMusic(ch);
            } else if (players[ch] != null) {
                try {
                    setLevel(players[ch], newVolume * channelVolume[ch] / 100);
                } catch (Throwable e) {
                }
            } else if (restart) {
                playMusic(ch);
            }
        }
    }

    private static void setLevel(Player player, int level) {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(level);
        }
    }

    /** Stops and closes the player of channel; it plays nothing afterwards. */
    private static void stopChannel(int channel) {
        Player player = players[channel];
        players[channel] = null;
        playing[channel] = false;
        if (player != null) {
            try {
                player.removePlayerListener(listener);
                player.stop();
            } catch (Throwable e) {
            }
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    /** A channel stops playing at the end of a sound played once, or when its player stops. */
    public final void playerUpdate(Player player, String event, Object data) {
        for (int ch = 0; ch < players.length; ch++) {
            if (players[ch] == player) {
                if (PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event)
                        || PlayerListener.ERROR.equals(event)
                        || PlayerListener.DEVICE_UNAVAILABLE.equals(event)
                        || (PlayerListener.END_OF_MEDIA.equals(event) && channelMode[ch] != 2)) {
                    playing[ch] = false;
                }
            }
        }
    }
}
