// Stand-in for the firmware inside a lamp device (shared by WifiLamp and BleLamp): several lamps behind one
// link, each with its id and type. It reads the app's frames "FE EF len cmd id data... checksum" from the
// bytes it is fed, records and prints each one, keeps each lamp's state and answers the status request
// (228) with one status frame per lamp, laid out as LampManager.handleLampStatus reads it.
package lamp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LampBank {

    public static final int STATUS = 228;

    /** State of one lamp. */
    public static class Lamp {
        public final int id, type, product;
        public int power = 0x11, lightness = 200, r = 255, g = 255, b = 255, mode, speed, music = 0x12, dual = 128;

        Lamp(int id, int type, int product) {
            this.id = id;
            this.type = type;
            this.product = product;
        }

        @Override
        public String toString() {
            return "lamp " + id + " (type " + type + "): " + (power == 0x11 ? "on" : "off") + ", lightness " + lightness
                    + ", colour " + r + "," + g + "," + b + ", mode " + mode + ", speed " + speed
                    + ", music " + (music == 0x11 ? "on" : "off") + ", dual lightness " + dual;
        }
    }

    public final String name;
    public final Map<Integer, Lamp> lamps = new LinkedHashMap<>();
    /** Every well-formed frame received, in order. */
    public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    /** One readable line per frame received. */
    public final List<String> record = Collections.synchronizedList(new ArrayList<String>());
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** specs: "id:type" or "id:type:product", e.g. "1:146" (RGB), "2:145" (dual colour), "3:144" (single colour). */
    public LampBank(String name, String... specs) {
        this.name = name;
        for (String spec : specs) {
            String[] p = spec.split(":");
            int id = Integer.parseInt(p[0]);
            int type = Integer.parseInt(p[1]);
            lamps.put(id, new Lamp(id, type, p.length > 2 ? Integer.parseInt(p[2]) : (type == 146 ? 1 : 0)));
        }
    }

    /** Frame as the app builds it (DataService.send): FE EF (n+3) cmd id values... ((cmd+id+sum) ^ 0xff). */
    public static byte[] frame(int cmd, int id, int... values) {
        byte[] f = new byte[values.length + 6];
        f[0] = (byte) 0xfe;
        f[1] = (byte) 0xef;
        f[2] = (byte) (values.length + 3);
        f[3] = (byte) cmd;
        f[4] = (byte) id;
        int sum = cmd + id;
        for (int i = 0; i < values.length; i++) {
            f[5 + i] = (byte) values[i];
            sum += values[i];
        }
        f[5 + values.length] = (byte) (sum ^ 0xff);
        return f;
    }

    /** Takes bytes as they come off the link (frames may be split or joined); returns the reply frames to send back. */
    public synchronized List<byte[]> feed(byte[] bytes, int count) {
        pending.write(bytes, 0, count);
        List<byte[]> replies = new ArrayList<>();
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 3) {
            if ((buf[pos] & 0xff) != 0xfe || (buf[pos + 1] & 0xff) != 0xef) {
                log("skipped byte " + String.format("%02X", buf[pos] & 0xff));
                pos++;
                continue;
            }
            int len = buf[pos + 2] & 0xff;
            if (buf.length - pos < 3 + len) {
                break;
            }
            byte[] f = new byte[3 + len];
            System.arraycopy(buf, pos, f, 0, f.length);
            pos += f.length;
            handle(f, replies);
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
        return replies;
    }

    private void handle(byte[] f, List<byte[]> replies) {
        if (f.length < 6) {
            log("frame too short: " + hex(f));
            return;
        }
        int cmd = f[3] & 0xff, id = f[4] & 0xff;
        int[] v = new int[f.length - 6];
        int sum = cmd + id;
        for (int i = 0; i < v.length; i++) {
            v[i] = f[5 + i] & 0xff;
            sum += v[i];
        }
        if (((sum ^ 0xff) & 0xff) != (f[f.length - 1] & 0xff)) {
            log("bad checksum: " + hex(f));
            return;
        }
        frames.add(f);
        StringBuilder line = new StringBuilder("cmd " + cmd + " (0x" + Integer.toHexString(cmd).toUpperCase() + " " + commandName(cmd)
                + ") lamp " + id + ":");
        for (int x : v) {
            line.append(' ').append(x);
        }
        record.add(line.toString());
        log(line.toString());
        if (cmd == STATUS) {
            for (Lamp lamp : lamps.values()) {
                if (id == 0 || id == lamp.id) {
                    replies.add(frame(STATUS, lamp.id, lamp.power, lamp.lightness, lamp.r, lamp.g, lamp.b, lamp.mode, lamp.type,
                            lamp.product, lamp.dual, lamp.music == 0x11 ? 1 : 0));
                    log("status sent for " + lamp);
                }
            }
            return;
        }
        for (Lamp lamp : lamps.values()) {
            if (id == 0 || id == lamp.id) {
                apply(lamp, cmd, v);
                log("  now " + lamp);
            }
        }
    }

    private static void apply(Lamp lamp, int cmd, int[] v) {
        if (v.length == 0) {
            return;
        }
        switch (cmd) {
            case 161:
                if (v.length >= 3) {
                    lamp.r = v[0];
                    lamp.g = v[1];
                    lamp.b = v[2];
                }
                break;
            case 162:
                lamp.lightness = v[0];
                break;
            case 163:
                lamp.power = v[0] == 0x11 ? 0x11 : 0x12;
                break;
            case 164:
                lamp.speed = v[0];
                break;
            case 165:
                lamp.mode = v[0];
                break;
            case 166:
                lamp.music = v[0];
                break;
            case 167:
                lamp.dual = v[0];
                break;
            default:
                break;
        }
    }

    public static String commandName(int cmd) {
        switch (cmd) {
            case 161: return "colour";
            case 162: return "lightness";
            case 163: return "power";
            case 164: return "speed";
            case 165: return "mode";
            case 166: return "music";
            case 167: return "dual lightness";
            case 0xB1: return "timer-on set";
            case 0xB2: return "timer-on clear";
            case 0xB3: return "timer-off set";
            case 0xB4: return "timer-off clear";
            case 0xB7: return "delay-off set";
            case 0xB8: return "delay-off clear";
            case 0xD3: return "alarm set";
            case 0xD4: return "alarm clear";
            case STATUS: return "status request";
            default: return "unknown";
        }
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte x : data) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    void log(String msg) {
        System.out.println("[" + name + "] " + msg);
    }
}
