import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two resource type ids of the app package (0x7f) in a resource apk made by aapt v1.
 *
 * <p>aapt v1 always gives {@code attr} type 0x01, but the project's fixed R.java has {@code color} at 0x7f01xxxx.
 * res/values/public.xml pins the colours at a free type (0x0a) and this step then swaps types 0x01 and 0x0a in
 * resources.arsc and in every binary XML file, so the ids match R.java. Only ids and type-name offsets change
 * places; no chunk changes size.
 *
 * <p>Usage: {@code java build/SwapTypes.java <in.apk> <out.apk> <typeA> <typeB>}, e.g. {@code ... 0x01 0x0a}.
 */
public final class SwapTypes {
    private static final int APP_PACKAGE = 0x7f;

    private static int typeA;
    private static int typeB;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java SwapTypes.java <in.apk> <out.apk> <typeA> <typeB>");
            System.exit(2);
        }
        typeA = Integer.decode(args[2]);
        typeB = Integer.decode(args[3]);
        check(typeA != typeB && typeA >= 1 && typeA <= 0xff && typeB >= 1 && typeB <= 0xff, "bad type ids");
        boolean sawTable = false;
        try (ZipFile in = new ZipFile(args[0]);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(Path.of(args[1]))))) {
            for (Enumeration<? extends ZipEntry> en = in.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                byte[] data = in.getInputStream(e).readAllBytes();
                int method = e.getMethod();
                if (e.getName().equals("resources.arsc")) {
                    rewriteTable(wrap(data));
                    // Android (and Robolectric's port of it) maps the table straight from the apk: keep it stored.
                    method = ZipEntry.STORED;
                    sawTable = true;
                } else if (isBinaryXml(e.getName(), data)) {
                    rewriteXml(wrap(data));
                }
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(method);
                o.setTime(e.getTime());
                if (method == ZipEntry.STORED) {
                    // ZipOutputStream needs size and CRC up front for stored entries.
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
        check(sawTable, "no resources.arsc in " + args[0]);
    }

    // ---- resources.arsc ----

    private static void rewriteTable(ByteBuffer b) {
        check(u16(b, 0) == 0x0002, "resources.arsc is not a resource table");
        boolean found = false;
        for (int p = u16(b, 2), end = b.getInt(4); p < end; p = next(b, p)) {
            // RES_TABLE_PACKAGE_TYPE; other packages (none with aapt v1) keep their own ids.
            if (u16(b, p) == 0x0200 && b.getInt(p + 8) == APP_PACKAGE) {
                rewritePackage(b, p);
                found = true;
            }
        }
        check(found, "no package 0x7f in resources.arsc");
    }

    private static void rewritePackage(ByteBuffer b, int pkg) {
        // ResTable_package: header(8), id(4), name(256 bytes), then typeStrings at +268.
        swapTypeNames(b, pkg + b.getInt(pkg + 268));
        for (int p = pkg + u16(b, pkg + 2), end = pkg + b.getInt(pkg + 4); p < end; p = next(b, p)) {
            int type = u16(b, p);
            if (type == 0x0202) {          // RES_TABLE_TYPE_SPEC_TYPE: id byte at +8
                swapTypeByte(b, p + 8);
            } else if (type == 0x0201) {   // RES_TABLE_TYPE_TYPE: id byte at +8, then entries
                swapTypeByte(b, p + 8);
                rewriteEntries(b, p);
            }
        }
    }

    /** Type names are looked up by (type id - 1), so swapping two string offsets renames the two types. */
    private static void swapTypeNames(ByteBuffer b, int pool) {
        check(u16(b, pool) == 0x0001, "type strings are not a string pool");
        check(Math.max(typeA, typeB) <= b.getInt(pool + 8), "type string pool has fewer types than asked for");
        check(b.getInt(pool + 12) == 0, "styled type strings are not handled");
        // The offsets index the same string data in UTF-8 and UTF-16 pools alike.
        int a = pool + u16(b, pool + 2) + 4 * (typeA - 1);
        int c = pool + u16(b, pool + 2) + 4 * (typeB - 1);
        int t = b.getInt(a);
        b.putInt(a, b.getInt(c));
        b.putInt(c, t);
    }

    private static void rewriteEntries(ByteBuffer b, int chunk) {
        // ResTable_type: id(+8), flags(+9), entryCount(+12), entriesStart(+16); u32 offsets follow the header.
        check((b.get(chunk + 9) & 0x03) == 0, "sparse or 16-bit entry offsets are not handled");
        int count = b.getInt(chunk + 12);
        int entries = chunk + b.getInt(chunk + 16);
        int offsets = chunk + u16(b, chunk + 2);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(offsets + 4 * i);
            if (off == -1) {
                continue;                  // NO_ENTRY in this configuration
            }
            int e = entries + off;
            int size = u16(b, e);
            if ((u16(b, e + 2) & 0x0001) == 0) {
                swapValue(b, e + size);    // simple entry: one Res_value after the entry header
                continue;
            }
            // FLAG_COMPLEX: ResTable_map_entry has parent(+8) and count(+12); each ResTable_map is
            // name(4) + Res_value(8). A bag's keys all share one type, so moving it keeps them sorted.
            swapId(b, e + 8);
            int maps = b.getInt(e + 12);
            for (int m = e + size, k = 0; k < maps; k++, m += 12) {
                swapId(b, m);
                swapValue(b, m + 4);
            }
        }
    }

    // ---- binary XML ----

    private static boolean isBinaryXml(String name, byte[] d) {
        // RES_XML_TYPE with an 8-byte header; plain-text XML (res/raw, assets) starts otherwise.
        return name.endsWith(".xml") && d.length >= 8 && d[0] == 0x03 && d[1] == 0 && d[2] == 0x08 && d[3] == 0;
    }

    private static void rewriteXml(ByteBuffer b) {
        for (int p = 8, end = b.getInt(4); p < end; p = next(b, p)) {
            int type = u16(b, p);
            int body = p + u16(b, p + 2);
            if (type == 0x0180) {          // RES_XML_RESOURCE_MAP_TYPE: u32 ids of the attribute names
                for (int i = body; i < p + b.getInt(p + 4); i += 4) {
                    swapId(b, i);
                }
            } else if (type == 0x0102) {   // RES_XML_START_ELEMENT_TYPE: ResXMLTree_attrExt after the node header
                int start = u16(b, body + 8);
                int size = u16(b, body + 10);
                int count = u16(b, body + 12);
                for (int k = 0; k < count; k++) {
                    swapValue(b, body + start + k * size + 12);   // ns(4), name(4), rawValue(4), typedValue
                }
            } else if (type == 0x0104) {   // RES_XML_CDATA_TYPE: data(4), typedValue
                swapValue(b, body + 4);
            }
        }
    }

    // ---- shared ----

    /** Res_value {u16 size, u8 res0, u8 dataType, u32 data}: only references and attributes hold ids. */
    private static void swapValue(ByteBuffer b, int v) {
        int dataType = b.get(v + 3);
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            swapId(b, v + 4);
        }
    }

    private static void swapId(ByteBuffer b, int at) {
        int id = b.getInt(at);
        int type = id >>> 16 & 0xff;
        if (id >>> 24 == APP_PACKAGE && (type == typeA || type == typeB)) {
            b.putInt(at, id & 0xff00ffff | swapType(type) << 16);
        }
    }

    private static void swapTypeByte(ByteBuffer b, int at) {
        b.put(at, (byte) swapType(b.get(at) & 0xff));
    }

    private static int swapType(int type) {
        return type == typeA ? typeB : type == typeB ? typeA : type;
    }

    private static int next(ByteBuffer b, int chunk) {
        int size = b.getInt(chunk + 4);
        check(size >= 8, "broken chunk at " + chunk);
        return chunk + size;
    }

    private static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
