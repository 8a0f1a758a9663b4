// Stand-in for a sound card, for machines that have none (CI, Xvfb): a Java Sound mixer with one
// output line that takes audio at its real rate and discards it, so MicroEmulator's MIDI player
// can open its synthesizer. Tests and the README's run command put it on the classpath.
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class NullAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "stubs", "Discards audio", "1") {};
    static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT, 4096);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is ignored, and a fresh mixer is returned for any info. Java Sound's
     * MixerProvider instead throws IllegalArgumentException for an info it does not supply.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, new Device(null));
    }

    static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(NullAudioDevice.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** One handler serves the mixer (line == null) and each of its output lines. */
    static final class Device implements InvocationHandler {
        final Object line;
        AudioFormat format = FORMAT;
        int bufferSize = 4096;
        boolean open;
        long frames;

        Device(Object line) {
            this.line = line;
        }

        public Object invoke(Object self, Method m, Object[] a) throws Throwable {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "getLineInfo": return line == null ? new Line.Info(Mixer.class) : LINE;
                case "getSourceLineInfo": return a == null || LINE.matches((Line.Info) a[0]) ? new Line.Info[] {LINE} : new Line.Info[0];
                case "getTargetLineInfo": case "getControls": return m.getReturnType() == Line.Info[].class ? new Line.Info[0] : new javax.sound.sampled.Control[0];
                case "getSourceLines": case "getTargetLines": return new Line[0];
                case "isLineSupported": return LINE.matches((Line.Info) a[0]);
                case "getLine": return proxy(SourceDataLine.class, new Device(LINE));
                case "getMaxLines": return -1;
                case "open":
                    if (a != null && a.length > 0) format = (AudioFormat) a[0];
                    if (a != null && a.length > 1) bufferSize = (Integer) a[1];
                    open = true;
                    return null;
                case "close": open = false; return null;
                case "isOpen": return open;
                case "getFormat": return format;
                case "getBufferSize": case "available": return bufferSize;
                case "write": {
                    int length = (Integer) a[2];
                    int frameCount = length / format.getFrameSize();
                    frames += frameCount;
                    // The audio is discarded, but the call sleeps for the frames' playing time, so
                    // a player paced by write still runs at the real rate.
                    Thread.sleep((long) (frameCount * 1000L / format.getFrameRate()));
                    return length;
                }
                case "getFramePosition": return (int) frames;
                case "getLongFramePosition": return frames;
                case "getMicrosecondPosition": return (long) (frames * 1000000L / format.getFrameRate());
                case "equals": return self == a[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return "NullAudioDevice";
                // Any method not named above returns false, zero or null instead of doing what a
                // real mixer or line would.
                default:
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return Boolean.FALSE;
                    if (r == float.class) return 0f;
                    return r.isPrimitive() && r != void.class ? (Object) 0 : null;
            }
        }
    }
}
