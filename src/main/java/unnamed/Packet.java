/*
 * Holds one node of a keyed binary record format together with many display fields read by list
 * and form painting. A node carries a typed value (valueType selects byte array, byte, int, short,
 * long or string) and, when built as a container, a Hashtable of children keyed by their short
 * key. readFrom and parse decode the wire layout (type byte 2, key, parentId, total child byte
 * count, then each child as key, length and raw bytes), and serialize writes the same layout, with
 * toBytes giving each child's value bytes. Children read from the wire hold byte-array values; the
 * typed getters decode them when asked.
 */
package unnamed;

import com.quavovia.Roshan.DrawUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Packet {

    // Method to paint the title as a label with a gradient background
    public void paintLabel(Graphics g, int x, int y, int width, int height, boolean isSelected) {
        // The label is 10 pixels wider than the title: 6 before the text, as drawString shows, and
        // 4 after.
        int labelWidth = g.getFont().stringWidth(title) + 10;
        DrawUtil.drawBox(g, x, x + labelWidth, y, height, DrawUtil.getColor(52), DrawUtil.getColor(53));

        // height is used as the bottom y, not a size: height - y - 1 colours are requested, one
        // per row from y + 1 to height - 1; e.g. y = 10, height = 30 gives 19 colours for rows 11
        // to 29.
        int[] gradientColors = DrawUtil.gradient(DrawUtil.getColor(18), DrawUtil.getColor(19), (height - y) - 1);
        for (int i = y + 1, idx = 0; i <= height - 1; i++, idx++) {
            g.setColor(gradientColors[idx]);
            g.drawLine(x + 1, i, (x + labelWidth) - 1, i);
        }

        if (isSelected) {
            DrawUtil.drawHighlight(g, x, x + labelWidth, y, height);
        }

        g.setColor(DrawUtil.getColor(20));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(title, x + 6, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    // Method to paint wrapped text
    public void paintWrapped(Graphics g, int x, int y, int width, int height, boolean isSelected) {
        DrawUtil.drawBox(g, x, width, y, height, DrawUtil.getColor(52), DrawUtil.getColor(53));

        if (isSelected) {
            DrawUtil.drawHighlight(g, x, x + wrapWidth, y, height);
        }

        // Box and highlight are drawn even when there is no content.
        if (content == null || content.length() <= 0) {
            return;
        }

        g.setColor(DrawUtil.getColor(47));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        Font font = g.getFont();
        int currentLine = 1;
        int xPos = x + 2;
        int yPos = y + 1;
        int currentWidth = 0;

        char[] chars = new char[content.length()];
        content.getChars(0, content.length(), chars, 0);

        for (int i = 0; i < chars.length; i++) {
            char currentChar = chars[i];
            int charWidth = font.charWidth(currentChar);
            currentWidth += charWidth;

            if (currentWidth > wrapWidth) {
                // length acts as the line limit here: text needing one more line is cut off.
                if (currentLine >= length) {
                    return;
                }
                xPos = x + 2;
                // Lines are spaced one pixel more than the font height.
                yPos += font.getHeight() + 1;
                currentWidth = charWidth;
                currentLine++;
            }

            g.drawChar(currentChar, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            // The next character starts right after the pixels used so far on this line.
            xPos = currentWidth + x + 2;
        }
    }

    public void readFrom(InputStream inputstream) {
        try {
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // The stream must start with type byte 2; any other value is rejected.
            byte packetType = datainputstream.readByte();

            if (packetType != 2) { // 2 marks a packet
                throw new IOException("Invalid packet id:2");
            }

            key = datainputstream.readShort(); // Read the key for the packet
            parentId = datainputstream.readShort(); // Read the parent ID
            children = new Hashtable(); // Initialize the children hashtable

            // Total bytes of all child entries; each entry costs 6 header bytes (short key, int
            // length) plus its data.
            int remainingBytes = datainputstream.readInt();
            while (remainingBytes > 0) {
                short childKey = datainputstream.readShort();
                int bytesRead = datainputstream.readInt();
                // A negative length, or one running past the remaining total, is rejected; e.g.
                // with 10 bytes left a child may hold at most 4, after which the count reaches
                // exactly 0.
                if (bytesRead < 0 || bytesRead > remainingBytes - 6) {
                    throw new IOException("Invalid packet length:" + bytesRead);
                }
                byte[] data = new byte[bytesRead];
                remainingBytes -= 6 + bytesRead;
                datainputstream.readFully(data);
                // Children are filed by key, so a later child with the same key replaces an
                // earlier one while its bytes still count against the total.
                add(new Packet(childKey, data));
            }
        } catch (Throwable throwable) {
            // Any failure, including a short stream or the checks above, is rethrown unchecked, so
            // callers get the IOException without a throws clause.
            throw sneakyThrow(throwable);
        }
    }

    // Serialize the packet to a byte array
    public byte[] serialize() throws IOException {
        // 9 is the header size: 1 type byte, two shorts and one int.
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(childrenLength() + 9);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayStream);

        dataOutputStream.write(2); // Packet type
        dataOutputStream.writeShort(key);
        dataOutputStream.writeShort(parentId);
        // The total comes from each child's length field, so it matches the bytes written only
        // while every length equals its toBytes output, as the typed constructors and setBytes
        // arrange.
        dataOutputStream.writeInt(childrenLength()); // Write the total length of children data

        // Hashtable order is undefined, so children may come out in any order; readFrom files them
        // by key, so lookups do not depend on it.
        Enumeration enumeration = children.elements();
        while (enumeration.hasMoreElements()) {
            Packet childPacket = (Packet) enumeration.nextElement();
            dataOutputStream.writeShort(childPacket.key);
            dataOutputStream.writeInt(childPacket.length);
            // Only the child's value bytes follow its header; a child's own children are not
            // written here.
            byte[] childBytes = childPacket.toBytes();
            dataOutputStream.write(childBytes, 0, childBytes.length);
        }

        return byteArrayStream.toByteArray(); // Return the byte array representation
    }

    // Convert the packet data into a byte array
    public byte[] toBytes() {
        // length presizes the buffer; value types 1, 2, 3, 4, 5 and 7 write their encoded bytes,
        // and any other type writes nothing and gives an empty array.
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(length);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayStream);

        try {
            byte[] serializedData;
            switch (valueType) {
                case 1: // Byte array
                    byte[] byteArray = (byte[]) value;
                    dataOutputStream.write(byteArray, 0, byteArray.length);
                    break;
                case 2: // Byte
                    dataOutputStream.writeByte(getByte().byteValue());
                    break;
                case 3: // Integer
                    dataOutputStream.writeInt(getInt().intValue());
                    break;
                case 4: // Short
                    dataOutputStream.writeShort(getShort().shortValue());
                    break;
                case 5: // Long
                    dataOutputStream.writeLong(getLong().longValue());
                    break;
                case 7: // String
                    // Strings are written as raw UTF-8 bytes with no length prefix.
                    serializedData = getString().getBytes("UTF-8");
                    dataOutputStream.write(serializedData, 0, serializedData.length);
                    break;
            }
        } catch (IOException ioException) {
            // A write failure gives null instead of bytes.
            return null;
        }

        return byteArrayStream.toByteArray();
    }

    // Get value as Long
    public Long getLong() {
        // A stored Long is returned directly; a byte array is read as a big-endian 8-byte value
        // from its start, and an array shorter than 8 bytes or any other type gives null.
        if (valueType != 5) {
            if (valueType == 1) {
                try {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                    return new Long(dataInputStream.readLong());
                } catch (IOException ioException) {
                    return null;
                }
            }
            return null;
        }
        return (Long) value;
    }

    // Get value as Short
    public Short getShort() {
        // Same scheme as getLong with 2 bytes: a byte array shorter than 2 gives null.
        if (valueType != 4) {
            if (valueType == 1) {
                try {
                    DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                    return new Short(dataInputStream.readShort());
                } catch (IOException ioException) {
                    return null;
                }
            }
            return null;
        }
        return (Short) value;
    }

    // Get value as Integer
    public Integer getInt() {
        // Same scheme with 4 bytes: a byte array shorter than 4 gives null.
        if (valueType == 3) {
            return (Integer) value;
        }
        if (valueType == 1) {
            try {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Integer(dataInputStream.readInt());
            } catch (IOException ioException) {
                return null;
            }
        }
        return null;
    }

    // Get value as String
    public String getString() {
        // A byte array is decoded as UTF-8, falling back to the platform default encoding if that
        // throws; types other than 1 and 7 give null.
        if (valueType == 7) {
            return (String) value;
        }
        if (valueType != 1) {
            return null;
        }
        try {
            return new String((byte[]) value, "UTF-8");
        } catch (Exception ex) {
            return new String((byte[]) value);
        }
    }

    // Get value as Byte
    public Byte getByte() {
        if (valueType == 2) {
            return (Byte) value;
        }
        if (valueType == 1 && ((byte[]) value).length > 0) {
            // Only the first byte of an array value is used; an empty one gives null.
            byte[] byteArray = (byte[]) value;
            return new Byte(byteArray[0]);
        }
        return null;
    }

    // Parse packets from byte array
    public static Packet[] parse(byte[] data) {
        // Packets are read back to back until the bytes run out; a malformed one throws from
        // readFrom and the whole parse fails.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        Vector vector = new Vector();

        while (inputStream.available() > 0) {
            Packet packet = new Packet();
            packet.readFrom(inputStream);
            vector.addElement(packet);
        }

        int size = vector.size();
        // Empty input gives null rather than an empty array.
        if (size != 0) {
            Packet[] packets = new Packet[size];
            vector.copyInto(packets);
            return packets;
        }
        return null;
    }

    // Constructor with String value
    public Packet(short key, String value) {
        // The string becomes a byte-array value (type 1) of its UTF-8 bytes; if UTF-8 encoding
        // throws, the platform default encoding is used.
        this.key = key;
        try {
            setBytes(value.getBytes("UTF-8"));
        } catch (Exception e) {
            setBytes(value.getBytes());
        }
    }

    // Getters for key and parentId
    public short getKey() {
        return key;
    }

    public short getRawKey() {
        return key;
    }

    public short getParentId() {
        return parentId;
    }

    // Constructor with byte array value
    public Packet(short key, byte[] value) {
        this.key = key;
        // setBytes copies the array, so later changes to the caller's array do not reach this
        // packet.
        setBytes(value);
    }

    // Constructors with specific fields
    public Packet(int width, String text) {
        // Only Packet() and Packet(short) create the children table; this and the other
        // field-setting constructors leave it null, so add, find, size and serialize need one of
        // those two or a prior readFrom.
        this.width = width;
        this.text = text;
    }

    Packet(String message, String url, boolean enabled, boolean selectable, boolean interactive) {
        this.message = message;
        this.url = url;
        this.enabled = enabled;
        this.selectable = selectable;
        this.interactive = interactive;
    }

    public Packet(String icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public Packet(boolean label, boolean multiline) {
        // limit, index and slot start at -1 here instead of the default 0.
        limit = -1;
        index = -1;
        slot = -1;
    }

    public Packet(String message, int type, int index, int reserved) {
        limit = -1;
        slot = -1;
        width = 1;
        this.message = message;
        this.index = index;
        // The type is narrowed to a byte, so values outside -128..127 wrap.
        valueType = (byte) type;
    }

    public Packet(String title, int index, boolean multiline, int reserved) {
        limit = -1;
        slot = -1;
        this.title = title;
        this.index = index;
    }

    public Packet(String group, String header, boolean multiline, boolean reserved) {
        length = -1;
        this.group = group;
        wrapWidth = -1;
        this.header = header;
        this.multiline = multiline;
    }

    public Packet(String header, String hint, boolean multiline) {
        this.header = header;
        this.hint = hint;
        this.multiline = multiline;
    }

    public Packet(String url, int width, short parentId, int limit, String title, String icon) {
        // This constructor marks the entry selectable and interactive.
        selectable = true;
        interactive = true;
        this.url = url;
        this.width = width;
        this.parentId = parentId;
        this.limit = limit;
        this.title = title;
        this.icon = icon;
    }

    public void setAttribute(int id, String value) {
        // Unlisted ids, including the whole first group, are ignored. Numeric attributes go
        // through Integer.parseInt, so non-numeric text throws NumberFormatException, and byte
        // fields keep only the low 8 bits, e.g. "300" becomes 44.
        switch (id) {
            case 1:
                hint = value;
                break;
            case 2:
                url = value;
                break;
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 56:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 72:
            case 73:
            case 74:
            default:
                break;
            case 4:
                message = value;
                break;
            case 53:
                limit = Integer.parseInt(value);
                break;
            case 54:
                index = Integer.parseInt(value);
                break;
            case 55:
                title = value;
                break;
            case 57:
                format = value;
                break;
            case 58:
                align = (byte) Integer.parseInt(value);
                break;
            case 59:
                label = value;
                break;
            case 60:
                mode = (byte) Integer.parseInt(value);
                break;
            case 69:
                valueType = (byte) Integer.parseInt(value);
                break;
            case 70:
                kind = (byte) Integer.parseInt(value);
                break;
            case 75:
                group = value;
                break;
            case 76:
                status = (byte) Integer.parseInt(value);
                break;
            case 77:
                header = value;
                break;
            case 78:
                priority = (byte) Integer.parseInt(value);
                break;
            case 79:
                caption = value;
                break;
            case 80:
                level = (byte) Integer.parseInt(value);
                break;
            case 90:
                content = value;
                break;
            case 91:
                wrapWidth = Integer.parseInt(value);
                break;
        }
    }

    // Falls back to the title when no message is given
    Packet(String title, String label, String message, boolean checked, int wrapWidth) {
        this.title = title;
        this.label = label;
        if (message != null) {
            this.message = message;
        } else {
            this.message = title;
        }
        this.checked = checked;
        this.wrapWidth = wrapWidth;
    }

    public Packet(byte type, byte level, String caption, byte valueType, String title) {
        // kind is fixed to 2 here and to 1 in the next constructor.
        kind = 2;
        this.level = level;
        this.caption = caption;
        this.valueType = valueType;
        this.title = title;
    }

    public Packet(byte type, byte priority, String content, String url, String icon, int code, short parentId) {
        kind = 1;
        this.priority = priority;
        this.content = content;
        this.url = url;
        this.icon = icon;
        this.parentId = parentId;
    }

    public Packet(int length, String group, byte align, String label, int wrapWidth, String header, boolean checked) {
        // The three constructors from here set the same layout fields and differ only in whether
        // header, hint or multiline is also set.
        this.length = length;
        this.group = group;
        this.align = align;
        this.label = label;
        this.wrapWidth = wrapWidth;
        this.header = header;
        this.checked = checked;
    }

    public Packet(int length, String group, byte align, String label, int wrapWidth, String hint, boolean checked, boolean multiline) {
        this.length = length;
        this.group = group;
        this.align = align;
        this.label = label;
        this.wrapWidth = wrapWidth;
        this.hint = hint;
        this.multiline = multiline;
        this.checked = checked;
    }

    public Packet(int length, String group, byte align, String label, int wrapWidth, String reserved, String hint, boolean checked) {
        this.length = length;
        this.group = group;
        this.align = align;
        this.label = label;
        this.wrapWidth = wrapWidth;
        this.hint = hint;
        this.checked = checked;
    }

    // Constructors with typed values
    public Packet(short key, short value) {
        this.key = key;
        // Each typed constructor sets length to what toBytes writes for its type: 2 for short, 1
        // for byte, 4 for int, 8 for long, which keeps serialize's length fields right.
        valueType = 4;
        length = 2;
        this.value = new Short(value);
    }

    public Packet(short key, byte value) {
        this.key = key;
        valueType = 2;
        length = 1;
        this.value = new Byte(value);
    }

    public Packet(short key, int value) {
        this.key = key;
        valueType = 3;
        length = 4;
        this.value = new Integer(value);
    }

    public Packet(short key, long value) {
        this.key = key;
        valueType = 5;
        length = 8;
        this.value = new Long(value);
    }

    Packet(boolean success) {
        length = 1;
        wrapWidth = 5;
        width = 320;
    }

    public Packet(short key) {
        children = new Hashtable();
        this.key = key;
    }

    public Packet() {
        children = new Hashtable();
    }

    // Method to adjust packet length
    public void adjustLength(int change, int offset) {
        // change 0 adds one to length; any other value, positive or negative, subtracts one
        // regardless of its size.
        if (change == 0) {
            length++;
        } else {
            length--;
        }
    }

    // Method to get total length of children
    private int childrenLength() {
        int totalLength = 0;
        Enumeration childEnumerator = children.elements();
        while (childEnumerator.hasMoreElements()) {
            Packet childPacket = (Packet) childEnumerator.nextElement();
            // 6 covers each child's short key and int length; e.g. children of lengths 4 and 8
            // give 10 + 14 = 24.
            totalLength += childPacket.length + 6; // Include packet headers
        }
        return totalLength;
    }

    public int size() {
        return children.size();
    }

    public Long getLong(short key) {
        // The keyed getters look up a direct child and apply the matching value getter; a missing
        // key gives null, as does a child whose value cannot be read as that type.
        Packet packet = find(key);
        if (packet != null) {
            return packet.getLong();
        }
        return null;
    }

    public Integer getInteger(short key) {
        Packet packet = find(key);
        if (packet != null) {
            return packet.getInt();
        }
        return null;
    }

    public Short getShort(short key) {
        Packet packet = find(key);
        if (packet != null) {
            return packet.getShort();
        }
        return null;
    }

    public String getString(short key) {
        Packet packet = find(key);
        if (packet != null) {
            return packet.getString();
        }
        return null;
    }

    public Byte getByte(short key) {
        Packet packet = find(key);
        if (packet != null) {
            return packet.getByte();
        }
        return null;
    }

    public byte[] getBytes(short key) {
        // Unlike the other keyed getters, this gives the child's encoded value bytes whatever its
        // type.
        Packet packet = find(key);
        if (packet != null) {
            return packet.toBytes();
        }
        return null;
    }

    public void add(Packet packet) {
        // Keys are boxed as Short so find can look up with an equal Short; adding a second child
        // with the same key replaces the first.
        children.put(new Short(packet.getKey()), packet);
    }

    public Packet find(short key) {
        return (Packet)children.get(new Short(key));
    }

    public void setParentId(short parentId) {
        this.parentId = parentId;
    }

    private void setBytes(byte[] bytes) {
        // Stores a private copy and sets length to its size, keeping length equal to what toBytes
        // writes for type 1.
        valueType = 1;
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        length = copy.length;
        value = copy;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged while
        // the compiler sees no checked exception; callers write throw sneakyThrow(...) so the
        // statement is known to end.
        throw (T) ex;
    }

    /**
     * Holds byte[] for type 1, Byte for 2, Integer for 3, Short for 4, Long for 5 and String for
     * 7, matching the casts in the getters.
     */
    private Object value;

    public byte valueType;

    public short key;

    /**
     * Byte count of the encoded value written in each child header; paintWrapped also reads it as
     * the maximum number of text lines.
     */
    public int length;

    /**
     * Maps Short keys to child Packets; set only by Packet(), Packet(short) and readFrom.
     */
    private Hashtable children;

    public short parentId;

    public byte kind;

    public String caption;

    public String content;

    public String icon;

    public String url;

    public String group;

    public String header;

    public String message;

    public String label;

    public String format;

    public byte level;

    public byte priority;

    public byte align;

    public boolean multiline;

    /**
     * Pixel width after which paintWrapped starts a new line; also sets the highlight's right edge
     * at x + wrapWidth.
     */
    public int wrapWidth;

    public String title;

    public int width;

    public String hint;

    public byte status;

    public boolean interactive;

    public boolean enabled;

    public String text;

    public int index;

    public boolean checked;

    public int limit;

    public boolean selectable;

    public byte mode;

    public int slot;
}
