/*
 * Static helpers for the game client: an in-memory settings table, record-store persistence,
 * rich-text layout and drawing, big-endian and string readers, geometry and integer trigonometry,
 * an in-memory GZIP inflater, and handlers that read or build network packets and apply them to
 * GameWorld actors and scripts. Rich text flows through formatText, which splits markup into
 * positioned segments; formatLines rebuilds per-line markup from them, and drawRichLines and
 * drawRichSegment draw or, with a null Graphics, only measure. gunzip keeps its bit cursor in
 * static fields shared with readBits, decodeSymbol and readCodeLengths, which is why it is
 * synchronized. Packet handlers read fields in the exact order the sender wrote them and mostly
 * mark the packet closed when done.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameUtil {

    /**
     * Maps counterKey to itself, which is Integer 0, so the first nextCounter call reads 0 and
     * returns 1.
     */
    public GameUtil() {
        counters.put( counterKey, counterKey );
    }

    /**
     * Locks the per-instance table so concurrent callers each get a distinct value; the sequence
     * runs 1, 2, 3 for each GameUtil instance separately.
     */
    public int nextCounter() {
        synchronized ( counters ) {
            int value = ((Integer)counters.get( counterKey)).intValue() + 1;
            counters.put(counterKey, new Integer(value ));
            return value;
        }
    }

    /**
     * Boxes the value so getIntSetting can unbox it; the table is static, so every caller shares
     * one namespace of keys.
     */
    public static void setSetting(String key, int value) {
        settings.put(key, new Integer(value));
    }

    /**
     * Hashtable rejects null keys and values with a NullPointerException, so a null value cannot
     * be stored this way; use removeSetting instead.
     */
    public static void setSetting(String key, Object value) {
        settings.put(key, value);
    }

    public static void removeSetting(String key) {
        settings.remove(key);
    }

    /**
     * A missing key yields 0, so a stored 0 and an absent key look the same; a key holding a
     * non-Integer throws ClassCastException.
     */
    public static int getIntSetting(String key) {
        int value = 0;
        if (settings.containsKey(key)) value = ((Integer) settings.get(key)).intValue();
        return value;
    }

    /**
     * A missing key yields the empty default rather than null, so callers can concatenate the
     * result directly.
     */
    public static String getStringSetting(String key) {
        String value= "";
        if (settings.containsKey(key)) value = (String) settings.get(key);
        return value;
    }

    /**
     * Returns null when absent; formatText uses this to resolve the sheet name inside a
     * {#name,frame} token.
     */
    public static Object getObjectSetting(String key) {
        return settings.get(key);
    }

    /**
     * Opens the store (creating it if needed), appends the bytes and returns the new record id;
     * any failure, including null data, is swallowed and gives -1, and the store is closed in
     * finally either way.
     */
    public static int addRecord(String store, byte[] data) {
        RecordStore recordStore = null;
        int recordId = -1;
        try
        {
            recordStore = RecordStore.openRecordStore(store, true);
            recordId = recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception e)
        {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        return recordId;
    }

    /**
     * Opening with create set to true means a lookup on a store that does not exist yet creates it
     * empty; a missing record or any other error returns null.
     */
    public static byte[] getRecord(String store, int recordId) {
        RecordStore recordStore = null;
        byte[] data = null;
        try
        {
            recordStore = RecordStore.openRecordStore(store, true);
            data = recordStore.getRecord(recordId);
        }
        catch (Exception e)
        {
        } finally {
            if (recordStore!=null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return data;
    }

    /**
     * success becomes true only when deleteRecord returned without throwing, so an unknown id
     * gives false.
     */
    public static boolean deleteRecord(String store, int recordId) {
        RecordStore recordStore = null;
        boolean success = false;
        try
        {
            recordStore = RecordStore.openRecordStore(store, true);
            recordStore.deleteRecord(recordId);
            success = true;
        }
        catch (Exception e)
        {
        } finally {
            if (recordStore!=null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return success;
    }

    // Stores data in the record whose first byte equals the tag, creating it when missing
    public static boolean saveTagged(String store, byte[] data, byte tag) {
        // Each record saved here holds a one-byte tag followed by the payload, letting several
        // logical slots share one store.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, true);
            // With no comparator the enumeration order is not defined, so the first record found
            // carrying the tag is the one reused.
            RecordEnumeration enumer = recordStore.enumerateRecords(null, null, false);
            int hadRecord = -1;

            while (enumer.hasNextElement()) {
                int recordId = enumer.nextRecordId();
                byte[] curr = recordStore.getRecord(recordId);
                // The length check skips empty records, which have no tag byte to compare.
                if (curr.length>0&& curr[0]==tag) {
                    hadRecord = recordId;
                    break;
                }
            }
            // The enumeration is released before the store is written to, so the add or set below
            // does not run while it is still active.
            enumer.destroy();
            enumer = null;

            // Builds tag plus payload; for data {5,6} and tag 2 the record becomes {2,5,6}.
            byte[] copy = new byte[data.length+1];
            System.arraycopy(data, 0, copy, 1, data.length);
            copy[0] = tag;

            // -1 means no record carried the tag, so a new one is appended; otherwise the matching
            // record is overwritten in place, keeping one record per tag.
            if (hadRecord==-1) {
                recordStore.addRecord(copy, 0, copy.length);
            } else {
                recordStore.setRecord(hadRecord, copy, 0, copy.length);
            }
            // The finally block still closes the store after this return.
            return true;
        } catch (Exception e) {
        } finally {
            if (recordStore!=null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
        return false;
    }

    /**
     * Unlike saveTagged this opens without creating, so a store that does not exist throws, is
     * caught, and the method returns null.
     */
    public static byte[] loadTagged(String store, byte tag) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            RecordEnumeration enumer = recordStore.enumerateRecords(null, null, false);
            while (enumer.hasNextElement()) {
                // nextRecord returns the record bytes, so the copy below can drop the tag without
                // touching the store.
                byte[] curr = enumer.nextRecord();
                if (curr.length>0&& curr[0]==tag) {
                    data = curr;
                    break;
                }
            }
            enumer.destroy();
            enumer = null;

            // Strips the tag byte: stored {2,5,6} comes back as {5,6}; a record holding only the
            // tag yields an empty array, not null, while no match yields null.
            if (data!=null) {
                byte[] copy = new byte[data.length-1];
                System.arraycopy(data, 1, copy, 0, data.length-1);
                data = copy;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (recordStore!=null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Deletion errors, such as a store that does not exist or is still open, are ignored.
     */
    public static void deleteRecordStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {}
    }

    // Splits rich text into segments {line, color, text or sheet, x, emphasis, outline mode}
    public static Vector formatText(String text, int maxWidth, Font font, boolean surrogateIcons) {
        // Text segments carry a null color for the default and the current color otherwise; icon
        // segments use color -1 and put the frame index in slot 4 instead of an emphasis flag.
        Vector segments = new Vector();
        int sz = text.length();
        Integer currColor = null;
        int currHEmphasis = 0;
        int currVEmphasis = 0;
        int currLine = 0;
        // currX is where the pending text segment starts on the current line and currSegWidth is
        // the pixel width of currSeg, so currX+currSegWidth is the pen position.
        int currX = 0;
        String currSeg = "";
        int currSegWidth = 0;
        boolean useEmp = false;
        String subText;

        for (int i=0; i<sz; i++) {
            char ch = text.charAt(i);
            // A "{#name,frame}" token inserts a sprite-sheet frame; if the brace is unclosed,
            // there is no comma, the frame is not a number or the name is not in settings, the
            // characters fall through and are laid out as ordinary text.
            if (ch=='{'&& text.charAt(i+1)=='#') {
                int closeBrace = text.indexOf('}', i+2);
                if (closeBrace!=-1) {
                    subText = text.substring(i+2, closeBrace);
                    int comma = subText.indexOf(',');
                    if (comma!=-1) {
                        // Pending text is flushed first so it keeps its own x and the icon is
                        // placed after it.
                        if (currSegWidth>0) {
                            Object[] start = new Object[6];
                            start[0] = new Integer(currLine);
                            start[1] = currColor;
                            start[2] = currSeg;
                            start[3] = new Integer(currX);
                            if (useEmp) start[4] = new Integer(1);
                            currX += currSegWidth;
                            currSeg = "";
                            segments.addElement(start);
                        }
                        Object[] segment = new Object[6];
                        segment[0] = new Integer(currLine);
                        segment[1] = new Integer(-1);
                        boolean shouldBreak = false;

                        try {
                            segment[2] = subText.substring(0, comma);
                            segment[3] = new Integer(currX);
                            segment[4] = new Integer(Integer.parseInt(subText.substring(comma+1)));
                            // The sheet name is swapped for the object stored under that settings
                            // key; a ClassCastException follows below if that object is not a
                            // SpriteSheet.
                            segment[2] = getObjectSetting((String) segment[2]);
                        } catch (Exception e) {
                            e.printStackTrace();
                            shouldBreak = true;
                        }

                        if (!shouldBreak&& segment[2]!=null) {
                            // The icon moves to the start of the next line when its frame would
                            // pass maxWidth.
                            int w = ((SpriteSheet)segment[2]).getFrameWidth(((Integer)segment[4]).intValue());
                            if (currX+w>maxWidth) {
                                currX = 0;
                                currLine++;
                            }
                            // Without surrogate icons the segment keeps the raw token so
                            // formatLines can write it back unchanged; with them it keeps the
                            // SpriteSheet that drawRichLines draws.
                            if (!surrogateIcons) segment[2] = text.substring(i, closeBrace+1);
                            segment[0] = new Integer(currLine);
                            segment[3] = new Integer(currX);
                            currX += w;
                            segments.addElement(segment);
                            // Jumps to the closing brace; the loop increment then steps past it.
                            i = closeBrace;
                            currSegWidth = 0;
                            continue;
                        }
                    }
                }
            }
            // A "<i>digits</i>" token is only taken when the next '<' after the opening tag begins
            // "</i>" and the enclosed text parses as an int; otherwise the '<' is laid out as a
            // character.
            if (ch=='<') {
                if (text.charAt(i+1)=='i') {
                    if (text.charAt(i+2)=='>') {
                        int tokenStart = text.indexOf('<', i+3);
                        int tokenEnd = text.indexOf("</i>", i+3);
                        if (tokenStart!=-1 && tokenStart==tokenEnd) {
                            boolean shouldBreak = false;
                            subText = "";
                            // Collects the characters between "<i>" and the next '<', which the
                            // check above guarantees is the start of "</i>".
                            for (int j=0; ; j++) {
                                if (text.charAt(i+3+j)=='<') break;
                                subText = subText+text.charAt(i+3+j);
                            }
                            try {
                                Integer.parseInt(subText);
                            } catch (Exception e) {
                                shouldBreak = true;
                            }

                            if (!shouldBreak) {
                                if (currSegWidth>0) {
                                    Object[] segment = new Object[6];
                                    segment[0] = new Integer(currLine);
                                    segment[1] = currColor;
                                    segment[2] = currSeg;
                                    segment[3] = new Integer(currX);
                                    if (useEmp) {
                                        segment[4] = new Integer(1);
                                    }
                                    currX += currSegWidth;
                                    currSeg = "";
                                    segments.addElement(segment);
                                }
                                // Measures the digits with a null Graphics, which only computes
                                // width, and adds the same 2-pixel gap drawRichSegment adds after
                                // drawing them.
                                int w = drawDigitString(null, Config.digitSheet, Config.textFrameBase, subText, 0, 0, 0, Graphics.TOP|Graphics.LEFT) + 2;

                                Object[] iseg = new Object[6];
                                iseg[1] = null;
                                // The whole "<i>...</i>" token is kept with a null color, so
                                // formatLines copies it verbatim and drawRichSegment recognises it
                                // through parseItalicTag.
                                iseg[2] = text.substring(i, tokenEnd+4);
                                if (currX+w>maxWidth) {
                                    currX = 0;
                                    currLine++;
                                }
                                iseg[0] = new Integer(currLine);
                                iseg[3] = new Integer(currX);
                                currX += w;
                                segments.addElement(iseg);
                                // Leaves i on the final '>' of "</i>": for "<i>12</i>" starting at
                                // 0, tokenEnd is 5 and i becomes 8, the last index.
                                i = tokenEnd+3;
                                currSegWidth = 0;
                                continue;
                            }
                        }
                    }
                } else if (text.charAt(i+1)=='c') {
                    // Skips "<c" and reads hex digits up to '>', leaving i on it; "<cff0000>"
                    // gives colorStr "ff0000", parsed below as 0xFF0000.
                    i += 2;
                    String colorStr = "";
                    while (true) {
                        if (text.charAt(i)=='>') break;
                        colorStr = colorStr+text.charAt(i);
                        i++;
                    }
                    // Text gathered before the tag is flushed with the previous color before the
                    // new one takes effect.
                    if (currSegWidth>0) {
                        Object[] segment = new Object[6];
                        segment[0] = new Integer(currLine);
                        segment[1] = currColor;
                        segment[2] = currSeg;
                        segment[3] = new Integer(currX);
                        if (useEmp) {
                            segment[4] = new Integer(1);
                            useEmp = false;
                        }
                        currX += currSegWidth;
                        segments.addElement(segment);
                    }
                    // "{x}" or "{d}" right after the tag sets the mode that the closing tag
                    // records in slot 5: 1 for {x}, 2 for {d}; drawRichLines turns 1 into no
                    // outline and 2 into an outline.
                    if ("{x}".equals(text.substring(i+1, i+4))) {
                        currHEmphasis = 1;
                        i += 3;
                    } else if ("{d}".equals(text.substring(i+1, i+4))) {
                        i += 3;
                        currHEmphasis = 0;
                        currVEmphasis = 1;
                    } else {
                        currHEmphasis = 0;
                        currVEmphasis = 0;
                    }
                    currColor = new Integer(Integer.parseInt(colorStr, 16));
                    currSeg = "";
                    currSegWidth = 0;
                    continue;
                } else if (text.charAt(i+1)=='/') {
                    // Skips "</c" so i lands on '>', which the loop increment then passes.
                    i += 3;
                    if (currSegWidth>0) {
                        Object[] segment = new Object[6];
                        segment[0] = new Integer(currLine);
                        segment[1] = currColor;
                        segment[2] = currSeg;
                        segment[3] = new Integer(currX);
                        if (useEmp) {
                            segment[4] = new Integer(1);
                            useEmp = false;
                        }
                        if (currHEmphasis!=0) segment[5] = new Integer(1);
                        else if (currVEmphasis !=0) segment[5] = new Integer(2);
                        currX += currSegWidth;
                        currSeg = "";
                        currSegWidth = 0;
                        segments.addElement(segment);
                    }
                    // Text after the closing tag returns to the default color, stored as null.
                    currColor = null;
                    continue;
                }
            } else if (ch=='|') {
                // The '|' itself is never added to the text (see the check in the default case);
                // it flags the next flushed segment with emphasis 1, and that flush clears the
                // flag.
                useEmp = true;
            }
            switch ( text.charAt(i) ) {
                // A newline always closes the current segment, even an empty one, so a blank line
                // still produces a segment with its own line index.
                case 10:
                    Object[] segment = new Object[6];
                    segment[0] = new Integer(currLine);
                    segment[1] = currColor;
                    segment[2] = currSeg;
                    segment[3] = new Integer(currX);
                    segment[4] = null;
                    segment[5] = null;
                    segments.addElement(segment);
                    currX = 0;
                    currSeg = "";
                    currSegWidth = 0;
                    currLine++;
                    break;
                // Carriage returns are dropped, so CRLF acts as a single break.
                case 13:
                    break;
                default:
                    int w = font.charWidth(text.charAt(i));
                    if (currX+currSegWidth+w>maxWidth) {
                        segment = new Object[6];
                        segment[0] = new Integer(currLine);
                        segment[1] = currColor;
                        segment[2] = currSeg;
                        segment[3] = new Integer(currX);
                        if (useEmp) {
                            segment[4] = new Integer(1);
                            useEmp = false;
                        }
                        currX = 0;
                        currSeg = ""+text.charAt(i);
                        currSegWidth = w;
                        segments.addElement(segment);
                        currLine++;
                    } else if (text.charAt(i)!=10&& text.charAt(i)!='|') {
                        currSeg += text.charAt(i);
                        currSegWidth += w;
                    }
                    // At the last character the pending segment is flushed and the line counter
                    // advances, so trailing text is never lost.
                    if (text.charAt(i)==10|| i==text.length()-1) {
                        segment = new Object[6];
                        segment[0] = new Integer(currLine);
                        segment[1] = currColor;
                        segment[2] = currSeg;
                        segment[3] = new Integer(currX);
                        if (useEmp) {
                            segment[4] = new Integer(1);
                            useEmp = false;
                        }
                        currX = 0;
                        currSeg = "";
                        currSegWidth = 0;
                        segments.addElement(segment);
                        currLine++;
                    }
                    break;
            }
        }

        return segments;
    }

    /**
     * Reassembles one markup string per display line from formatText's segments, so a wrapped rich
     * text can be stored or drawn line by line.
     */
    public static String[] formatLines(String text, int maxWidth, Font font) {
        Vector buffer = new Vector();
        Vector segments = formatText(text, maxWidth, font, false);
        Vector lines = new Vector();
        int sz = segments.size();
        int currLine = 0;
        String value = "";

        for (int i=0; i<sz; i++) {
            Object[] segment = (Object[]) segments.elementAt(i);
            int lineIndex = ((Integer)segment[0]).intValue();
            String segmentText;
            // Null-color segments and icon tokens (color -1) are copied as they are; colored ones
            // are wrapped back in color tags, and Integer.toHexString drops leading zeros, so
            // 0x00FF00 becomes "<cff00>", which parses back to the same value.
            if (segment[1]==null) {
                segmentText = (String)segment[2];
            } else {
                int color = ((Integer)segment[1]).intValue();
                if (color!=-1) {
                    if (segment[5]!=null) {
                        segmentText = "<c"+Integer.toHexString(color)+">{x}"+segment[2]+"</c>";
                    } else {
                        segmentText = "<c"+Integer.toHexString(color)+">"+segment[2]+"</c>";
                    }
                } else {
                    segmentText = (String)segment[2];
                }
            }
            // Segments arrive in line order, so a change of line index means the previous line is
            // complete.
            if (lineIndex != currLine) {
                lines.addElement(value);
                value = segmentText;
                currLine = lineIndex;
            } else {
                value += segmentText;
            }
        }
        // The final line is added when non-empty or when nothing was added yet, so empty input
        // returns one empty string instead of an empty array.
        if (value.length()>0|| lines.size()==0) lines.addElement(value);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps plain text by measured character widths, breaking on '\n' (dropping a preceding '\r')
     * and whenever the next character would pass maxWidth.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int lineStart = 0;
        int lineWidth = 0;
        int sz = text.length();
        for (int i=0; i<sz; i++) {
            char ch = text.charAt(i);
            if (ch=='\n') {
                if (i>0 && text.charAt(i-1)=='\r') lines.addElement(text.substring(lineStart, i-1));
                else lines.addElement(text.substring(lineStart, i));
                lineStart = i+1;
                lineWidth = 0;
            } else {
                int w = font.charWidth(ch);
                // lineWidth!=0 lets a line always take at least one character, even one wider than
                // maxWidth, so the loop cannot stall.
                if (lineWidth!=0&&lineWidth+w>maxWidth) {
                    // punctuation is not allowed to start a line, so the previous char moves along
                    // (unless it is the line's only char); the loop then takes the punctuation again
                    if (i-1>lineStart && ",.?:\"!;，。？：“”！；".indexOf(ch)>=0) {
                        // With widths of 10 and maxWidth 20, "ab," emits "a" and starts the next
                        // line with "b," because the comma would otherwise open a line.
                        i--;
                        w = font.charWidth(text.charAt(i));
                    }

                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = w;
                } else {
                    lineWidth += w;
                }
            }
        }
        // The remainder is added only when it has width, so text ending in '\n' gets no trailing
        // empty line and empty text yields an empty array.
        if (lineWidth>0) {
            lines.addElement(text.substring(lineStart));
        }

        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    /**
     * Every element must be a String or a ClassCastException is thrown; a null element is appended
     * as "null" by StringBuffer.
     */
    public static String joinVector(Vector v) {
        StringBuffer sb = new StringBuffer();
        int sz = v.size();
        for (int i=0; i<sz; i++) {
            sb.append((String)v.elementAt(i));
        }

        return sb.toString();
    }

    /**
     * Null and empty entries are skipped, but the newline test uses the index, so ["a","b",""]
     * yields "a\nb\n" with a trailing break.
     */
    public static String joinLines(Vector v) {
        StringBuffer sb = new StringBuffer();
        int sz = v.size();
        for (int i=0; i<sz; i++) {
            String str = (String) v.elementAt(i);
            if (str!=null&&!str.equals( "" )) {
                sb.append( str );
                if (i<sz-1) sb.append( "\n" );
            }
        }

        return sb.toString();
    }

    public static short readShortBE(byte[] buf, int offset) {
        // Masking each byte with 255 removes sign extension before shifting; {0xFF,0xFE} gives
        // (short)0xFFFE, which is -2.
        return (short)( ((buf[offset] & 255) << 8) | (buf[offset + 1] & 255));
    }

    public static int readIntBE(byte[] buf, int offset) {
        // Big-endian 32-bit read: {0,0,1,2} gives 258.
        return ((buf[offset] & 255) << 24) | ((buf[offset + 1] & 255) << 16) | ((buf[offset + 2] & 255) << 8) | (buf[offset + 3] & 255);
    }

    /**
     * Inverse of readIntBE: 258 is written as 0, 0, 1, 2.
     */
    public static void writeIntBE(byte[] buf, int offset, int i) {
        buf[offset] = (byte)((i >> 24) & 255);
        buf[offset + 1] = (byte)((i >> 16) & 255);
        buf[offset + 2] = (byte)((i >> 8) & 255);
        buf[offset + 3] = (byte)((i & 255));
    }

    // Length is one byte, or two bytes when the high bit of the first is set
    public static String readLongString(DataInputStream stream) throws IOException {
        // readByte is signed, but both uses mask it; bytes 0x81 0x02 give ((0x01)<<8)+2 = 258, and
        // each character then takes two bytes from readChar, so lengths reach at most 32767.
        int length = stream.readByte();
        if ((length&0x80)!=0) {
            length = ((length&0x7F)<<8) + (stream.readByte()&255);
        }
        char[] buffer = new char[length];
        for (int i=0; i<length; i++) {
            buffer[i] = stream.readChar();
        }
        return new String(buffer);
    }

    // Modified UTF-8 decoding in the manner of DataInputStream.readUTF
    public final static String readUtfString(DataInputStream stream) throws IOException {
        // The leading unsigned short counts bytes, not characters, and all of them are read before
        // decoding starts.
        int utflen = stream.readUnsignedShort();
        byte[] bytearr = new byte[utflen];
        char[] chararr = new char[utflen];

        int c, char2, char3;
        int count = 0;
        int chararr_count=0;

        stream.readFully(bytearr, 0, utflen);

        // Fast path copies leading ASCII bytes directly and stops at the first byte above 127,
        // leaving the rest to the general loop.
        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            if (c > 127) break;
            count++;
            chararr[chararr_count++]=(char)c;
        }

        while (count < utflen) {
            c = (int) bytearr[count] & 0xff;
            if (c < 128) {
                /* 0xxxxxxx*/
                count++;
                chararr[chararr_count++]=(char)c;
            } else if (c < 224) {
                /* 110x xxxx   10xx xxxx*/
                count += 2;
                if (count > utflen)
                    throw new UTFDataFormatException("malformed input: partial character at end");
                // Two-byte form: 0xC3 0xA9 gives ((0x03)<<6)|0x29 = 0xE9.
                char2 = (int) bytearr[count-1];
                if ((char2 & 0xC0) != 0x80)
                    throw new UTFDataFormatException("malformed input around byte " + count);
                chararr[chararr_count++]=(char)(((c & 0x1F) << 6) |
                        (char2 & 0x3F));
            } else if (c < 240) {
                /* 1110 xxxx  10xx xxxx  10xx xxxx */
                count += 3;
                if (count > utflen)
                    throw new UTFDataFormatException("malformed input: partial character at end");
                // Three-byte form: 0xE4 0xB8 0xAD gives (0x4<<12)|(0x38<<6)|0x2D = 0x4E2D.
                char2 = (int) bytearr[count-2];
                char3 = (int) bytearr[count-1];
                if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                    throw new UTFDataFormatException("malformed input around byte " + (count-1));
                chararr[chararr_count++]=(char)(((c     & 0x0F) << 12) |
                        ((char2 & 0x3F) << 6)  |
                        ((char3 & 0x3F) << 0));
            } else {
                /* 1111 xxxx: no such lead byte in this form */
                throw new UTFDataFormatException("malformed input around byte " + count);
            }
        }
        // The number of chars produced may be less than utflen
        return new String(chararr, 0, chararr_count);
    }

    public static Long makeKey( int a, int b ) {
        // Packs a into the high 32 bits and ORs b into the low half; b is sign-extended to long
        // first, so keyHigh gets back a only when b is non-negative: makeKey(3,5) is
        // 0x0000000300000005.
        return new Long( ((long)a)<<32 | b) ;
    }

    public static int keyHigh( Long key ) {
        // The arithmetic shift returns the signed high half, the a given to makeKey.
        return (int) (key.longValue()>>32);
    }

    public static int dirDyScaled(byte dir, int multiplier, int baseOffset) {
        // Indexes dirDy at multiplier*2+dir and scales the entry: dir 0, multiplier 2 reads
        // dirDy[4], which is -1, so baseOffset 16 gives -16; with the eight-entry table dir stays
        // within 0..1 and multiplier within 0..3.
        return dirDy[(multiplier<<1) + dir]*baseOffset;
    }

    public static int dirDxScaled(byte dir, int multiplier, int baseOffset) {
        // Same indexing as dirDyScaled but over dirDx: dir 1, multiplier 1 reads dirDx[3], which
        // is 0.
        return dirDx[(multiplier<<1) + dir]*baseOffset;
    }

    public static int quadDirDelta(byte dir, int side, int lane) {
        // quadDir holds four entries per side; lane contributes only its low bit: side 1, lane 3,
        // dir 0 reads index 4+2+0 = 6, which is -1.
        return quadDir[(side<<2) + ((lane&1)<<1) + dir];
    }

    /**
     * Returns {primary, secondary} codes; the axis with the larger distance picks the primary and
     * the other axis's sign the secondary, with ties going to the horizontal axis: from (0,0) to
     * (5,-3) gives {1,0}; identical points return the defaults.
     */
    public static int[] directionBetween(int defaultDx, int defaultDy, int fromX, int fromY, int toX, int toY) {
        int dx = toX-fromX;
        int dy = toY-fromY;
        int[] result = new int[] { defaultDx, defaultDy };

        if ( dx==0 && dy==0 ) {
            return result;
        }

        if ( Math.abs(dx)-Math.abs(dy)>=0 ) {
            if ( dx<0 ) {
                result[0] = 2;
                if ( dy<0 ) result[1] = 1;
                else result[1] = 3;
            } else {
                result[0] = 1;
                if ( dy<0 ) result[1] = 0;
                else result[1] = 2;
            }
        } else {
            if ( dy<0 ) {
                result[0] = 3;
                if ( dx<0 ) result[1] = 1;
                else result[1] = 0;
            } else {
                result[0] = 0;
                if ( dx<0 ) result[1] = 3;
                else result[1] = 2;
            }
        }
        return result;
    }

    public static int randomRange(int min, int max) {
        // The result lies in [min, max), with max excluded: min 3, max 7 yields 3 to 6; an empty
        // or inverted range returns min.
        if ( max<=min ) return min;
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static void mergeBounds(int[] currBounds, int[] rect) {
        // Rectangles are {x,y,w,h}, and an x of Integer.MAX_VALUE marks an empty one: an empty
        // rect changes nothing and an empty accumulator simply takes a copy of rect.
        if ( rect[0]==Integer.MAX_VALUE ) return;
        if ( currBounds[0]==Integer.MAX_VALUE ) {
            currBounds[0] = rect[0];
            currBounds[1] = rect[1];
            currBounds[2] = rect[2];
            currBounds[3] = rect[3];
            return;
        }
        // The old origin is saved before it moves so the old right and bottom edges can still be
        // computed: {0,0,10,10} merged with {5,5,10,10} gives {0,0,15,15}.
        int x2=currBounds[0], y2=currBounds[1];
        currBounds[0] = Math.min(currBounds[0], rect[0]);
        currBounds[1] = Math.min(currBounds[1], rect[1]);

        currBounds[2] = Math.max(x2+currBounds[2], rect[0]+rect[2]) - currBounds[0];
        currBounds[3] = Math.max(y2+currBounds[3], rect[1]+rect[3]) - currBounds[1];
    }

    /**
     * Each delimiter ends a field, so "a,,b" gives ["a","","b"], a trailing delimiter adds an
     * empty last field, and an empty string gives [""].
     */
    public static String[] splitString(String base, char delimiter) {
        int offset = 0;
        String datum;
        Vector collector = new Vector();
        while (true) {
            int index = base.indexOf(delimiter, offset);
            //no more delimiter instances, add the rest of the text
            if (index==-1) {
                datum = base.substring(offset);
                collector.addElement(datum);
                break;
            } else {
                datum = base.substring(offset, index);
                collector.addElement(datum);
                offset = index+1;
            }
        }

        String[] data = new String[collector.size()];
        collector.copyInto(data);
        return data;
    }

    public static String[] splitLines(String base) {
        return GameUtil.splitString(base, '\n');
    }

    public static int maxStringWidth(String[] in, boolean rich) {
        int maxWidth = 0;
        if (in!=null) {
            int w = 0;
            for (int i=0; i<in.length; i++) {
                // Rich strings are measured by drawRichLines with a null Graphics, which lays out
                // but draws nothing; a null array gives 0.
                if (rich)
                    w = drawRichLines(null, in[i], 0, 0, 0, 0, true, 0);
                else
                    w = NetTask.font.stringWidth( in[i] );
                if (maxWidth<w) maxWidth = w;
            }
        }
        return maxWidth;
    }

    public static void drawBorderedBox(Graphics g, int color, int offX, int offY, int w, int h) {
        // The alpha byte picks the path: 0 draws nothing, 0xFF draws an opaque fillRect, anything
        // else a translucent fill.
        int alpha = color&0xFF000000;
        if (alpha==0) return;
        else if (alpha==0xFF000000) {
            g.setColor(color&0x00FFFFFF);
            g.fillRect(offX, offY, w, h);
        } else {
            // translucent fill: one cached screen-wide row image per color, drawn once per line
            fillImage = (Image) colorImageCache.get(new Integer(color));
            // The cache is keyed by the full ARGB value and entries are only added, so each
            // distinct translucent color keeps one row image.
            if (fillImage==null) {
                int[] buffer = new int[Config.screenWidth];
                for (int i=0; i<Config.screenWidth; i++) {
                    buffer[i] = color;
                }
                fillImage = Image.createRGBImage(buffer, Config.screenWidth, 1, true);
                colorImageCache.put(new Integer(color), fillImage);
            }

            // clipRect intersects the current clip, so the screen-wide row is trimmed to w;
            // setClip below resets to the full screen, not to the caller's earlier clip.
            g.clipRect(offX, offY, w, h);
            for (int i=0; i<h; i++) {
                g.drawImage(fillImage, offX, offY+i, Graphics.LEFT|Graphics.TOP);
            }
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    public static void drawStringOutlined(Graphics g, String text, int x, int y, int color, int color2, int anchor) {
        // A negative outline color means plain text in color only.
        if (color2<0) {
            g.setColor( color );
            drawStringAt(g, text, x, y, anchor);
            return;
        }
        // Style 0 stamps the outline color at all eight neighbouring offsets, style 1 at the four
        // orthogonal ones and style 2 once at +1,+1; the main text is drawn last so it sits on
        // top, and other style values draw just the text.
        switch (Config.outlineStyle) {
            case 0:
                g.setColor(color2);
                drawStringAt(g, text, x+1, y-1, anchor);
                drawStringAt(g, text, x-1, y+1, anchor);
                drawStringAt(g, text, x-1, y-1, anchor);
                drawStringAt(g, text, x+1, y+1, anchor);
                drawStringAt(g, text, x, y-1, anchor);
                drawStringAt(g, text, x, y+1, anchor);
                drawStringAt(g, text, x-1, y, anchor);
                drawStringAt(g, text, x+1, y, anchor);
                break;
            case 1:
                g.setColor(color2);
                drawStringAt(g, text, x, y-1, anchor);
                drawStringAt(g, text, x, y+1, anchor);
                drawStringAt(g, text, x-1, y, anchor);
                drawStringAt(g, text, x+1, y, anchor);
                break;
            case 2:
                g.setColor(color2);
                drawStringAt(g, text, x+1, y+1, anchor);
                break;
        }

        g.setColor(color);
        drawStringAt(g, text, x, y, anchor);
    }

    // As drawStringOutlined, with the text one pixel right and down, so the outline starts at x, y
    public static void drawStringOutlinedInside(Graphics g, String text, int x, int y, int color, int color2, int anchor) {
        if (color2<0) {
            g.setColor(color);
            drawStringAt(g, text, x, y, anchor);
            return;
        }
        // Same patterns as drawStringOutlined shifted by +1,+1, except that style 2 draws the
        // shadow at +1,+1 and the text at x,y and returns early.
        switch (Config.outlineStyle) {
            case 0:
                g.setColor(color2);
                drawStringAt(g, text, x+2, y, anchor);
                drawStringAt(g, text, x, y+2, anchor);
                drawStringAt(g, text, x, y, anchor);
                drawStringAt(g, text, x+2, y+2, anchor);
                drawStringAt(g, text, x+1, y, anchor);
                drawStringAt(g, text, x+1, y+2, anchor);
                drawStringAt(g, text, x, y+1, anchor);
                drawStringAt(g, text, x+2, y+1, anchor);
                break;
            case 1:
                g.setColor(color2);
                drawStringAt(g, text, x+1, y, anchor);
                drawStringAt(g, text, x+1, y+2, anchor);
                drawStringAt(g, text, x, y+1, anchor);
                drawStringAt(g, text, x+2, y+1, anchor);
                break;
            case 2:
                g.setColor(color2);
                drawStringAt(g, text, x+1, y+1, anchor);
                g.setColor(color);
                drawStringAt(g, text, x, y, anchor);
                return;
        }

        g.setColor(color);
        drawStringAt(g, text, x+1, y+1, anchor);
    }

    /**
     * Adds the pixels the outline spreads beyond the glyphs: 2 for styles 0 and 1, 1 for style 2,
     * so a 12-pixel font under style 0 takes 14.
     */
    public static int fontLineHeight() {
        int value = NetTask.font.getHeight();
        switch (Config.outlineStyle) {
            case 0:
            case 1:
                value += 2;
                break;
            case 2:
                value += 1;
                break;
        }
        return value;
    }

    /**
     * Same allowance as fontLineHeight applied to width.
     */
    public static int stringPixelWidth(String text) {
        int value = NetTask.font.stringWidth(text);
        switch (Config.outlineStyle) {
            case 0:
            case 1:
                value += 2;
                break;
            case 2:
                value += 1;
                break;
        }
        return value;
    }

    /**
     * Every string drawn through here is raised by NetTask.frameTicks pixels.
     */
    public static void drawStringAt(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y-NetTask.frameTicks, anchor);
    }

    // Draws digits and + - / ( ) from a sprite sheet, returns the width used
    public static int drawDigitString(Graphics g, SpriteSheet sheet, int vtype, String text, int x, int y, int spacing, int anchor) {
        if (sheet==null) return 0;
        // Every character uses the frame size of vtype itself, so anchoring assumes equal widths
        // and ignores spacing.
        int width = sheet.getFrameWidth(vtype);
        int height = sheet.getFrameHeight(vtype);

        int w = text.length()*width;
        int h = height;
        if ((anchor&Graphics.HCENTER)>0) x -= w/2;
        else if ((anchor&Graphics.RIGHT)>0) x -= w;

        if ((anchor&Graphics.VCENTER)>0) y -= h/2;
        else if ((anchor&Graphics.BOTTOM)>0) y -= h;
        int progress = 0;
        for ( int offset=0; offset<text.length(); offset++ ) {
            char curr = text.charAt( offset );
            int index = -1;
            // Frames are chosen relative to vtype: digits at 0 to 9, then '+' 10, '-' 11, '/' 12,
            // '(' 13 and ')' 14.
            if ( curr>='0' && curr<='9' ) {
                index = curr-'0';
            } else if (curr=='+') index = 10;
            else if (curr=='-') index = 11;
            else if (curr=='/') index = 12;
            else if (curr=='(') index = 13;
            else if (curr==')') index = 14;
            // A null Graphics only measures: "12" with frame width 6 and spacing 1 returns 14.
            if ( g!=null ) sheet.drawFrame( g, vtype+index, x, y);
            x += width+spacing;
            progress += width+spacing;
        }
        return progress;
    }

    public static void drawScrolledText(Graphics g, int baseX, int baseY, String text, int color, int height, int ticks, int numTicks, boolean outlined) {
        // ticks acts as a percentage of height: height 40 and ticks 50 lift the text by 20 pixels;
        // the outlined path uses 0 as the outline color.
        int y = baseY-(height*ticks/100);
        int x = baseX;
        if (outlined) drawStringOutlined(g, text, x, y, color, 0, Graphics.HCENTER|Graphics.BOTTOM);
        else {
            g.setColor(color);
            g.drawString(text, x, y, Graphics.HCENTER|Graphics.BOTTOM);
        }
    }

    /**
     * Centers the sign and digits of number on x, lifts them like drawScrolledText, and picks a
     * digit set by adding baseVariant*Config.digitStride to Config.digitBase.
     */
    public static void drawNumberIcons(Graphics g, int x, int y, int number, int baseVariant, int height, int ticks, int numTicks) {
        int vtype = Config.digitBase;
        int[] digits = toDigits(number);
        int width = 0;
        vtype = vtype + baseVariant*Config.digitStride;

        // The centering width assumes every frame is as wide as the first, while the loop below
        // advances by each frame's own width.
        width = digits.length*Config.digitSheet.getFrameWidth(vtype);
        x -= width/2;
        y -= height*ticks/100;

        int curX = x;

        for (int i=0; i<digits.length; i++) {
            int q = digits[i]+vtype;
            Config.digitSheet.drawFrame(g, q, curX, y);
            curX += Config.digitSheet.getFrameWidth(q);
        }
    }

    // Sign frame (10 for plus, 11 for minus) followed by the decimal digits
    public static int[] toDigits(int number) {
        // 42 gives {10,4,2} and -7 gives {11,7}, ready to be added to a digit-sheet base frame.
        Vector tmp = new Vector();
        if (number<0) {
            tmp.addElement(new Integer(11));
            number = -number;
        } else {
            tmp.addElement(new Integer(10));
        }

        String buffer = ""+number;
        for (int i=0; i<buffer.length(); i++) {
            tmp.addElement(new Integer(buffer.charAt(i)-'0'));
        }

        int[] ints = new int[tmp.size()];
        for (int i=0; i<ints.length; i++) {
            ints[i] = ((Integer)tmp.elementAt(i)).intValue();
        }
        return ints;
    }

    /**
     * Measures the gap from rectangle n to rectangle e along side 0 to 3; overlap is clamped to 0
     * and any other side gives 0: for side 0 with ny 50, ey 20 and eh 10 the gap is 20.
     */
    public static int edgeGap(int nx, int ny, int nw, int nh, int ex, int ey, int ew, int eh, int side) {
        int distance = 0;
        switch (side) {
            case 0:
                distance = ny-(ey+eh);
                break;
            case 1:
                distance = nx-(ex+ew);
                break;
            case 2:
                distance = ex-(nx+nw);
                break;
            case 3:
                distance = ey-(ny+nh);
                break;
        }
        if (distance<0) distance = 0;
        return distance;
    }

    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count: x1 0, w1 10 and x2 10 give false.
        if ( x1+w1<=x2 ) return false;
        if ( x1>=x2+w2 ) return false;
        if ( y1+h1<=y2 ) return false;
        if ( y1>=y2+h2 ) return false;
        return true;
    }

    /**
     * Containment is inclusive, so equal rectangles count as contained.
     */
    public static boolean rectContains(int outerX, int outerY, int outerW, int outerH, int innerX, int innerY, int innerW, int innerH) {
        if ( outerX>innerX ) return false;
        if ( outerX+outerW<innerX+innerW ) return false;
        if ( outerY>innerY ) return false;
        if ( outerY+outerH<innerY+innerH ) return false;
        return true;
    }

    public static boolean rectsIntersectLoose(int buildingX, int buildingY, int buildingW, int buildingH, int x, int y) {
        // Despite the name this tests whether the point x,y lies in the rectangle, with every edge
        // inclusive, so a point at buildingX+buildingW is inside.
        if ( buildingX+buildingW>=x && buildingX<=x ) {
            return buildingY+buildingH>=y && buildingY<=y;
        } else {
            return false;
        }
    }

    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        int distX = x2-x1;
        int distY = y2-y1;
        // The result is rounded down: from (0,0) to (3,5) the squared distance 34 gives 5.
        return (int)isqrt(distX*distX + distY*distY);
    }

    // Integer square root, bit by bit
    public static long isqrt (long n)
    {
        // d starts at the largest power of four a long holds and falls by a factor of four each
        // round while c builds the root, giving the floor: n 10 returns 3; a negative n returns 0.
        long c = 0x0;
        long d = 0x4000000000000000L;

        while (d > 0x0) {
            if (n >= c + d) {
                n -= c + d;
                c = (c >> 0x1) + d;
            } else {
                c = c >> 0x1;
            }
            d = d >> 0x2;
        }
        return c;
    }

    // Sine of 0..90 degrees, scaled by 10000
    public final static int[] sinTable = new int[] {
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079,
        2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226,
        4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157,
        6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
        7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988,
        9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744,
        9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000,
    };

    public static int sinDeg( int degree ) {
        // Negative angles are raised by whole turns first: -30 becomes 330, which reads
        // -sinTable[30], -5000.
        if ( degree<0 ) {
            degree += ((-degree/360)+1)*360;
        }
        degree%=360;
        int sin = 0;
        // The quadrants fold onto the 0 to 90 table: 150 reads sinTable[30] (5000) and 240 reads
        // -sinTable[60] (-8660).
        if (degree>=0 && degree<=90) {
            sin = sinTable[degree];
        } else if (degree>90 && degree<=180) {
            sin = sinTable[180-degree];
        } else if (degree>180 && degree<=270) {
            sin = -sinTable[degree-180];
        } else if (degree>270 && degree<360) {
            sin = -sinTable[360-degree];
        }
        return sin;
    }

    public static int cosDeg( int degree ) {
        // Uses cos(d) = sin(90-d): cosDeg(60) is sinDeg(30), 5000.
        return sinDeg( 90 - degree );
    }


    //Returns greatest common divisor of a and b
    public static int gcd(int a, int b) {
        if (a==0) return b;
        if (b==0) return a;
        // Orders the pair so a is the larger, then runs Euclid's remainder loop: gcd(12,18) swaps
        // to (18,12) and ends at 6; gcd(0,0) returns 0.
        if (a<b) {
            int tmp = a;
            a = b;
            b = tmp;
        }

        while (b!=0) {
            int r = a%b;
            a = b;
            b = r;
        }
        return a;
    }

    public static byte[] readResourceBytes(String resource) {
        byte[] result = null;
        InputStream is = null;
        try {
            is = SanguoMIDlet.instance.getClass().getResourceAsStream("/"+resource);
            result = NetTask.readAll(is);
        } catch (Exception e) {
        } finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
        return result;
    }

    public static void drawBandedBox(Graphics g, int x, int y, int w, int h, int[] colors) {
        int numColors = colors.length;
        // Starts one pixel outside so the first band, after the increment below, is drawn at
        // (x,y,w-1,h-1); each later color is inset one more pixel on every side.
        int curX = x-1;
        int curY = y-1;
        int curW = w+1;
        int curh = h+1;

        g.setColor(colors[0]);
        g.fillRect(x, y, w-1, h-1);

        for (int i=1; i<numColors; i++) {
            curX++;
            curY++;
            curW -= 2;
            curh -= 2;
            g.setColor(colors[i]);
            g.drawRect(curX, curY, curW, curh);
        }
    }

    public static void tileBorder(Graphics g, int x, int y, int w, int h, SpriteSheet sheet, int vindex) {
        // Stamps the same frame at all four corners, each with its own transform value, aligning
        // the right and bottom ones so the frame ends on the box edge.
        int wd = sheet.getFrameWidth(vindex);
        int hd = sheet.getFrameHeight(vindex);

        sheet.drawFrame(g, vindex, x, y, 0);
        sheet.drawFrame(g, vindex, x+w-wd, y, 2);
        sheet.drawFrame(g, vindex, x, y+h-hd, 1);
        sheet.drawFrame(g, vindex, x+w-wd, y+h-hd, 3);
    }

    public static void tileHorizontal(Graphics g, int x, int y, int pixelLength, SpriteSheet sheet, int vindex, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int wd = sheet.getFrameWidth(vindex);
        int hd = sheet.getFrameHeight(vindex);

        // Rounds the tile count up: 50 pixels of 16-pixel tiles need 4, and the clip trims the
        // overhang of the last one; the caller's clip is saved and restored.
        int pieces = pixelLength/wd;
        if (pixelLength%wd>0) pieces++;
        g.clipRect(x, y, pixelLength, hd);
        int curX = x;
        for (int i=0; i<pieces; i++) {
            sheet.drawFrame(g, vindex, curX, y, transform);
            curX += wd;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void tileVertical(Graphics g, int x, int y, int pixelLength, SpriteSheet sheet, int vindex, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int wd = sheet.getFrameWidth(vindex);
        int hd = sheet.getFrameHeight(vindex);

        // Vertical counterpart of tileHorizontal: the count is rounded up by frame height and the
        // clip trims the last tile.
        int pieces = pixelLength/hd;
        if (pixelLength%hd>0) pieces++;
        g.clipRect(x, y, wd, pixelLength);
        int curY = y;
        for (int i=0; i<pieces; i++) {
            sheet.drawFrame(g, vindex, x, curY, transform);
            curY += hd;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void tileGrid(Graphics g, int x, int y, int w, int h, SpriteSheet sheet, int vindex, int transform) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int wd = sheet.getFrameWidth(vindex);
        int hd = sheet.getFrameHeight(vindex);

        // Rounds both counts up and draws row by row inside a clip of w by h; the caller's clip is
        // restored afterwards.
        int hpieces = w/wd;
        if (w%wd>0) hpieces++;
        int vpieces = h/hd;
        if (h%hd>0) vpieces++;

        g.clipRect(x, y, w, h);
        int curY = y;
        int curX = x;

        for (int j=0; j<vpieces; j++) {
            curX = x;
            for (int i=0; i<hpieces; i++) {
                sheet.drawFrame(g, vindex, curX, curY, transform);
                curX += wd;
            }
            curY += hd;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final Selectable selectable = null;

    /**
     * Read by dirDxScaled at index multiplier*2+dir, paired entry for entry with dirDy.
     */
    public static final int[] dirDx = new int [] {
        0, -1, -1, 0, 1, 0, 0, 1
    };
    public static final int[] dirDy = new int [] {
        0, 1, 1, 0, -1, 0, 0, -1
    };

    public static final int[] cornerDx = new int[] {
        1, -1, -1, -1, 1, 1, -1, 1
    };

    public static final int[] cornerDy = new int[] {
        -1, -1, -1, 1, 1, -1, 1, 1
    };

    public static final int[] posTable = new int[] {
        0,0, 20,0, 40,0, 0,20, 20,20, 40,20, 0,40, 20,40, 40,40, 60,0, 60,20, 60,40, 0,60, 20,60, 40,60, 60,60,
        80,0, 80,20, 80,40, 80,60, 0,80, 20,80, 40,80, 60,80, 80,80
    };

    /**
     * Four entries per side, read by quadDirDelta at side*4 + (lane&1)*2 + dir.
     */
    public static final int[] quadDir = new int[] {
        0, 1, 0, -1,      1, 0, -1, 0,    -1, 0, 1, 0,    0, -1, 0, 1
    };

    /**
     * Shared by randomRange and seeded from the clock, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Holds whichever row image drawBorderedBox fetched last; the cache below keeps all of them.
     */
    private static Image fillImage = null;
    private static Hashtable colorImageCache = new Hashtable();

    public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int theme, int argb) {
        // The five colors are the fill followed by four outlines, each inset one pixel per side
        // from the last.
        int colors[] = new int[] {16373143, 12612645, 14853212, 14922598, 15254928 };
        // Theme 1 uses the grey palette, tinted only when argb is non-zero; 2 tints and 3 shades
        // the default palette; 4 tints its own palette; any other theme keeps the default
        // untinted.
        switch (theme) {
            case 0: colors = new int[] {16373143, 12612645, 14853212, 14922598, 15254928 }; break;
            case 1:
                colors = new int[] { 13421772, 7566195, 10526880, 11119017, 12566463 };
                if (argb!=0) {
                    for (int i=0; i<colors.length; i++) {
                        colors[i] = ColorUtil.tintColor(colors[i], argb);
                    }
                }
                break;
            case 2:
                for (int i=0; i<colors.length; i++) {
                    colors[i] = ColorUtil.tintColor(colors[i], argb);
                }
                break;
            case 3:
                for (int i=0; i<colors.length; i++) {
                    colors[i] = ColorUtil.shadeColor(colors[i], argb);
                }
                break;
            case 4:
                colors = new int[] {9959840, 2408244, 6153066, 6742899, 9496729};
                for (int i=0; i<colors.length; i++) {
                    colors[i] = ColorUtil.tintColor(colors[i], argb);
                }
                break;
        }
        g.setColor( colors[0] );
        g.fillRect( x,y,w,h );
        g.setColor( colors[1] );
        g.drawRect( x, y, w, h );
        g.setColor( colors[2] );
        g.drawRect( x+1, y+1, w-2,h-2 );
        g.setColor( colors[3] );
        g.drawRect( x+2, y+2, w -4 , h-4 );
        g.setColor( colors[4] );
        g.drawRect( x+3, y+3, w-6, h-6 );
    }

    public static void drawBevelBoxDefault(Graphics g, int x, int y, int w, int h) {
        drawBevelBox(g, x,y,w,h, 0, 0);
    }

    public static String parseItalicTag(String text) {
        String value = null;
        // Only the first "<i>" and first "</i>" are used: "<i>35</i>" gives "35", and a missing
        // tag gives null.
        int startTag = text.indexOf("<i>");
        int endTag = text.indexOf("</i>");
        if (startTag!=-1 && endTag!=-1) value = text.substring(startTag+3, endTag);
        return value;
    }

    // Draws (or with a null Graphics only measures) rich text, returns the end x
    public static int drawRichLines(Graphics g, String text, int x, int y, int color, int color2, boolean outlined, int anchor) {
        // A width of 100000 stops wrapping and line indexes are ignored, so every segment is laid
        // out along one row.
        Vector sentences = GameUtil.formatText(text, 100000, NetTask.font, true);
        int sz = sentences.size();
        for (int i=0; i<sz; i++) {
            Object[] datum = (Object[])sentences.elementAt(i);
            int currColor = color;
            if (datum[1]!=null) {
                int segColor = ((Integer)datum[1]).intValue();
                // Icon frames are centered on the middle of the font height and advance x by their
                // own frame width, whether or not anything is drawn.
                if (segColor==-1) {
                    if (g!=null) {
                        ((SpriteSheet)(datum[2]))
                            .drawFrame(g, ((Integer)datum[4]).intValue(), x, y+NetTask.font.getHeight()/2, 0, Graphics.VCENTER|Graphics.LEFT);
                    }
                    x += ((SpriteSheet)(datum[2])).getFrameWidth(((Integer)datum[4]).intValue());
                    continue;
                }
                currColor = segColor;
            }
            String curr = (String) datum[2];
            boolean outline;

            // An outline mode of 1 turns the outline off, 2 turns it on, and anything else keeps
            // the caller's outlined flag.
            if (datum[5]!=null&&((Integer)datum[5]).intValue()==1) outline = false;
            else if (datum[5]!=null&&((Integer)datum[5]).intValue()==2) outline = true;
            else outline = outlined;

            x = drawRichSegment(g, curr, x, y, anchor, currColor, color2, outline, true);
        }
        return x;
    }

    public static int drawRichSegment(Graphics g, String curr, int x, int y, int anchor, int color, int color2, boolean outlined, boolean surrogate) {
        int originX = x;
        // Digit tokens found by parseItalicTag go to the digit sheet, centered on half of
        // NetTask.lineHeight, with a 2-pixel gap matching what formatText measured; other text
        // advances by its plain string width.
        String digits = parseItalicTag(curr);
        int nw;
        if (digits==null) {
            if (g!=null) {
                if (outlined) {
                    drawStringOutlined(g, curr, x, y, color, color2, anchor);
                } else {
                    g.setColor(color);
                    g.drawString(curr, x, y, anchor);
                }
            }
            nw = NetTask.font.stringWidth(curr);
            x = originX+nw;
        } else {
            nw = GameUtil.drawDigitString(g, Config.digitSheet, Config.textFrameBase, digits, originX, y + NetTask.lineHeight / 2, 0, Graphics.LEFT|Graphics.VCENTER);
            x = originX+nw+2;
        }
        return x;
    }

    /**
     * Indexed by length symbol minus 257: symbol 265 is index 8, base 11 with 1 extra bit, so
     * lengths 11 to 12.
     */
    private static final int[] lengthExtraBits = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
    };
    private static final int[] lengthBase = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195,
        227, 258, 0, 0
    };
    /**
     * Indexed by distance symbol: symbol 4 is base 5 with 1 extra bit, so distances 5 to 6.
     */
    private static final int[] distExtraBits = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };
    private static final int[] distBase = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073,
        4097, 6145, 8193, 12289, 16385, 24577
    };
    /**
     * The order in which a dynamic block sends the 3-bit lengths of the code-length alphabet.
     */
    private static final int[] codeLengthOrder = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };
    /**
     * Shared bit cursor: inPos is the next byte to load, bitBuf the byte last loaded and bitCount
     * how many of its bits are used, with 0 meaning a fresh byte is needed; bits are taken least
     * significant first.
     */
    private static int inPos;
    private static int bitBuf;
    private static int bitCount;

    // Inflates a complete GZIP member held in memory
    public static synchronized byte[] gunzip(byte[] in) throws IOException {
        // The cursor is static, so it must be reset before each stream.
        bitCount = 0;
        bitBuf = 0;
        inPos = 0;
        // The magic bytes 0x1F 0x8B read least significant first come out as 0x8B1F, and the next
        // byte must be 8, deflate.
        int magic = readBits(in, 16);
        if (magic!=0x8b1f||readBits(in, 8)!=0x08) throw new IOException("Invalid GZIP format");
        int flags = readBits(in, 8);
        //6 bytes
        inPos += 6;
        // Optional header parts follow in this order: flag 4 an extra field with a 16-bit length,
        // 8 a zero-terminated name, 16 a zero-terminated comment, 2 a 2-byte header check.
        if ((flags&4)!=0) {
            int extraLength = readBits(in, 16);
            inPos += extraLength;
        }
        if ((flags&8)!=0) {
            while (in[inPos++]!=0);
        }
        if ((flags&16)!=0) {
            while (in[inPos++]!=0);
        }
        if ((flags&2)!=0) {
            inPos += 2;
        }

        int start = inPos;
        // the uncompressed size is stored in the last four bytes
        inPos = in.length-4;
        // The size trailer is little-endian, so the low 16 bits are read first: bytes 0x10 0x27 0
        // 0 give 10000.
        int outLength = readBits(in, 16)|(readBits(in, 16)<<16);
        // a deflate stream expands its input at most 1032 times
        if (outLength<0 || (long)outLength>(long)in.length*1032L) throw new IOException("Invalid GZIP format");
        byte[] output = new byte[outLength];
        int part = 0;
        inPos = start;

        while (true) {
            // Each block starts with a last-block bit and a 2-bit type: 0 stored, 2 dynamic
            // Huffman, others built from fixed lengths.
            int lastBlock = readBits(in, 1);
            int compressionType = readBits(in, 2);

            if (compressionType==0) {
                // Clearing bitCount discards what is left of the current byte, so the stored
                // length starts on a byte boundary.
                bitCount = 0;
                int uncompressedTypeSize = readBits(in, 16);
                int complement = readBits(in, 16);
                // A stored length running past either the input or the output is rejected before
                // copying.
                if (uncompressedTypeSize>in.length-inPos || uncompressedTypeSize>output.length-part) {
                    throw new IOException("Invalid GZIP format");
                }
                System.arraycopy(in, inPos, output, part, uncompressedTypeSize);
                inPos += uncompressedTypeSize;
                part += uncompressedTypeSize;
            } else {
                int[] literalTree = null;
                int[] distTree = null;

                if (compressionType==2) {
                    // The header counts are offsets: 5 bits of 29 mean 286 literal/length codes,
                    // and the code-length count ranges from 4 to 19.
                    int lbl = readBits(in, 5)+257;
                    int dbl = readBits(in, 5)+1;
                    int clcount = readBits(in, 4)+4;
                    byte[] clens = new byte[19];
                    for (int i=0; i<clcount; i++) {
                        clens[codeLengthOrder[i]] = (byte)readBits(in, 3);
                    }

                    int[] codeLengthTree = buildHuffman(clens, 18);
                    literalTree = buildHuffman(readCodeLengths(in, codeLengthTree, lbl), lbl-1);
                    distTree = buildHuffman(readCodeLengths(in, codeLengthTree, dbl), dbl-1);
                } else {
                    // Fixed lengths: literals 0 to 143 use 8 bits, 144 to 255 use 9, 256 to 279
                    // use 7 and 280 to 287 use 8; all 32 distance codes use 5.
                    byte[] lens = new byte[288];
                    for (int k = 0; k <= 143; ++k)
                        lens[k] = (byte)8;
                    for (int k = 144; k <= 255; ++k)
                        lens[k] = (byte)9;
                    for (int k = 256; k <= 279; ++k)
                        lens[k] = (byte)7;
                    for (int k = 280; k <= 287; ++k)
                        lens[k] = (byte)8;
                    literalTree = buildHuffman(lens, 287);
                    byte[] distLens = new byte[32];
                    for (int k = 0; k < distLens.length; k++) {
                        distLens[k] = 5;
                    }
                    distTree = buildHuffman(distLens, 31);
                }

                int leb = 0;
                int dist = 0;
                int length = 0;
                for ( ; ; ) {
                    int code = decodeSymbol(in, literalTree);
                    // 256 ends the block, values above it start a length/distance pair and values
                    // below it are literal bytes.
                    if (code==256) {
                        break;
                    } else if (code>256) {
                        code -= 257;
                        length = lengthBase[code];
                        leb = lengthExtraBits[code];
                        if (leb>0) {
                            length += readBits(in, leb);
                        }

                        code = decodeSymbol(in, distTree);
                        dist = distBase[code];
                        leb = distExtraBits[code];
                        if (leb>0) {
                            dist += readBits(in, leb);
                        }
                        // A match may not reach before the start of the output or run past its
                        // end.
                        if (dist>part || length>output.length-part) {
                            throw new IOException("Invalid GZIP format");
                        }

                        int repeatStart = part-dist;
                        // An overlapping match is copied in chunks whose source ends where the
                        // destination starts, doubling each time: dist 1, length 5 copies 1, then
                        // 2, then the last 2 bytes.
                        for (; dist<length; length-=dist, dist<<=1) {
                            System.arraycopy(output, repeatStart, output, part, dist);
                            part += dist;
                        }
                        System.arraycopy(output, repeatStart, output, part, length);
                        part += length;
                    } else {
                        if (part>=output.length) throw new IOException("Invalid GZIP format");
                        output[part++] = (byte)code;
                    }
                }
            }

            // Blocks repeat until one with the last-block bit has been decoded; the output array
            // is returned at its trailer size.
            if (lastBlock!=0) break;
        }
        return output;
    }

    private static int readBits(byte[] in, int n) {
        int ret, b;
        if (bitCount == 0)
        {
            b = (int) in[inPos++] & 0xff;
            bitBuf = b;
            ret = b;
        }
        else
        {
            // Starts with the unread high bits of the current byte, then ORs in whole new bytes
            // above them until n bits are there.
            ret = bitBuf >> bitCount;
        }

        int k=8-bitCount;
        while (k<n) {
            b = (int) in[inPos++] & 0xff;
            bitBuf = b;
            ret |= b<<k;
            k += 8;
        }
        // Addition binds tighter than &, so this is (bitCount+n)&7: bitCount 5 and n 6 load one
        // more byte and leave 3 of its bits used.
        bitCount = bitCount+n&7;
        return ret &= (1<<n)-1;
    }

    private static int decodeSymbol(byte[] in, int[] table) {
        int b;
        // Starts at the root's packed child pair; a 0 bit follows the high half and a 1 bit the
        // low half until a leaf, whose sign bit is set, ends the loop.
        int s = table[0];
        while (s>=0) {
            if (bitCount==0) {
                b = (int) in[inPos++] & 0xff;
                bitBuf = b;
            }
            s = (bitBuf&(1 << bitCount))==0 ? table[s>>16] : table[s&0xFFFF];
            bitCount = bitCount+1&7;
        }
        // Clearing the flag bits leaves the symbol number.
        return s &= 0xFFFF;
    }

    private static byte[] readCodeLengths(byte[] in, int[] codeTree, int n) {
        byte[] lengths = new byte[n];
        int sym = 0;
        int len = 0;
        int i = 0;
        while (i<n) {
            sym = decodeSymbol(in, codeTree);
            // 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes
            // 11 to 138 zeros; values 0 to 15 are lengths themselves.
            if (sym>=16) {
                int extra = 0;
                if (sym==16) {
                    extra = 3+readBits(in, 2);
                    sym = len;
                }
                else if (sym==17) {
                    extra = 3+readBits(in, 3);
                    sym = 0;
                } else {
                    extra = 11+readBits(in, 7);
                    sym = 0;
                }
                while (extra-->0) lengths[i++] = (byte)sym;
            } else {
                lengths[i++] = (byte)sym;
            }
            // Remembers the last length written so a following 16 can repeat it; after 17 or 18
            // that is 0.
            len = sym;
        }
        return lengths;
    }

    // Builds a binary decoding tree: left child in the high 16 bits, right in the low, leaves flagged by the sign bit
    private static int[] buildHuffman(byte[] codeLengths, int maxSymbol) {
        // Counts codes per length; zero lengths are counted here but cleared below so they take no
        // codes.
        int[] blCount = new int[17];
        for (int k=0; k<codeLengths.length; k++) {
            ++blCount[codeLengths[k]];
        }
        int[] nextCode = new int[17];
        int code = 0;
        blCount[0] = 0;
        for (int i=1; i<=16; i++) {
            // Computes (code+blCount[i-1])<<1, the first canonical code per length: lengths
            // {2,1,3,3} give symbol 1 code 0, symbol 0 code 10 and symbols 2 and 3 codes 110 and
            // 111.
            nextCode[i] = code = code+blCount[i-1]<<1;
        }
        int[] codes = new int[(maxSymbol<<1)+16];
        // Slot 0 is the root, and p is the next free slot for a new node.
        int p = 1;
        for (int i = 0; i<=maxSymbol; i++) {
            byte len = codeLengths[i];
            if (len!=0) {
                code = nextCode[len]++;
                int tree = 0;
                // Walks the code from its most significant bit, creating child nodes on first use,
                // so codes sharing a prefix share nodes.
                for (int k=len-1; k>=0; --k) {
                    if ((code&(1 << k))==0) {
                        int child = codes[tree]>>16;
                        if (child==0) {
                            codes[tree] |= p<<16;
                            tree = p++;
                        } else {
                            tree = child;
                        }
                    } else {
                        int child = codes[tree]&65535;
                        if (child==0) {
                            codes[tree] |= p;
                            tree = p++;
                        } else {
                            tree = child;
                        }
                    }
                }
                // The final node becomes a leaf: sign bit set, symbol in the low bits.
                codes[tree] = (1<<31)|i;
            }
        }
        return codes;
    }

    /**
     * Per-instance, unlike the static settings below, so each GameUtil counts independently.
     */
    private Hashtable counters = new Hashtable();
    private Integer counterKey = new Integer(0);

    private static Hashtable settings = new Hashtable();
    /**
     * Keyed by makeKey(status, count) in requestActor; removeCachedPackets drops keys by their
     * high half.
     */
    public static Hashtable packetCache = new Hashtable();

    // Drops every cached packet whose key has the given high half
    public static void removeCachedPackets(int type) {
        // Builds a new table and swaps it in rather than removing during enumeration: with keys
        // makeKey(2,7) and makeKey(3,1), type 2 keeps only the second.
        Hashtable kept = new Hashtable();
        Enumeration keys = packetCache.keys();
        while (keys.hasMoreElements()) {
            Long key = (Long) keys.nextElement();
            if (keyHigh(key) != type) {
                kept.put(key, packetCache.get(key));
            }
        }
        packetCache = kept;
    }

    public static void requestActorDetail(int actorId) {
        // If writing the id throws, the stack trace is printed and nothing is sent.
        Packet packet = new Packet(348);
        try {
            packet.writeInt(actorId);
            NetTask.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sendMovement(int mode, int x, int y, int status) {
        Packet packet = new Packet(105);
        // Field order is elapsed time, x and y as shorts, mode as a byte and status as a short; x
        // and y keep only their low 16 bits.
        try {
            packet.writeInt(NetTask.getElapsed());
            packet.writeShort((short) x);
            packet.writeShort((short) y);
            packet.writeByte((byte) mode);
            packet.writeShort((short) status);
            NetTask.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void handleActorPresence(Packet packet) {
        // The high bit marks an actor leaving; the low 7 bits give its type.
        int flags = packet.readUnsignedByte();
        boolean leaving = (flags & 0x80) == 128;
        int type = flags & 0x7f;
        int ownerId = packet.readInt();
        int actorId = packet.readInt();
        switch (type) {
            case 1:
                applyActorPresence(type, ownerId, actorId, leaving, -1);
                break;
            case 3:
            case 5:
                // Only arriving types 3 and 5 carry a trailing unsigned short, so a leaving entry
                // must not read it; other types read nothing more.
                if (leaving) {
                    applyActorPresence(type, ownerId, actorId, leaving, -1);
                    break;
                }
                applyActorPresence(type, ownerId, actorId, leaving, packet.readUnsignedShort());
                break;
        }
        packet.closed = true;
    }

    public static void handleActorPresenceList(Packet packet) {
        // A count byte precedes the entries, each laid out as in handleActorPresence, so the
        // optional short must be read exactly as there to keep later entries aligned.
        int count = packet.readUnsignedByte();
        for (int i=0; i<count; i++) {
            int flags = packet.readUnsignedByte();
            boolean leaving = (flags & 0x80) == 128;
            int type = flags & 0x7f;
            int ownerId = packet.readInt();
            int actorId = packet.readInt();
            switch (type) {
                case 1:
                    applyActorPresence(type, ownerId, actorId, leaving, -1);
                    break;
                case 3:
                case 5:
                    if (leaving) {
                        applyActorPresence(type, ownerId, actorId, leaving, -1);
                        break;
                    }
                    applyActorPresence(type, ownerId, actorId, leaving, packet.readUnsignedShort());
                    break;
            }
        }
        packet.closed = true;
    }

    private static void applyActorPresence(int type, int ownerId, int actorId, boolean leaving, int extra) {
        switch (type) {
            case 1: {
                // A leaving unit is marked done; one that is not a teammate is removed unless the
                // registry still holds its id, while a teammate stays and command 14040 is posted
                // with its id.
                Dialog unit = GameWorld.getUnit(actorId);
                if (leaving) {
                    if (unit != null) {
                        unit.done = true;
                        if (!unit.teammate) {
                            if (GameWorld.registry.get(new Integer(unit.getActorId())) == null) {
                                GameWorld.removeActor(unit, false, false);
                            }
                            break;
                        }
                        GameWorld.instance.postCommand(14040, new Integer(unit.getActorId()));
                    }
                    break;
                }
                // An unknown arriving unit is created, added and then fetched through
                // requestActor, which may replay a cached packet.
                if (unit == null) {
                    unit = Dialog.create(ownerId, actorId);
                    GameWorld.addActor(unit);
                    requestActor(actorId);
                }
                if (unit.teammate) {
                    GameWorld.instance.postCommand(14041, new Integer(unit.getActorId()));
                }
                // -1000 marks an x position that is not yet known
                unit.motion.setPosition(-1000, unit.motion.getY());
                // Clearing done revives a unit that left earlier and came back.
                unit.done = false;
                break;
            }
            case 3:
            case 5: {
                FileItem building = GameWorld.getBuilding(actorId);
                if (leaving) {
                    // Leaving buildings are removed at once, with no teammate or registry check.
                    GameWorld.removeActor(building, true, false);
                    break;
                }
                if (building == null) {
                    // The unsigned short read by the caller is passed to FileItem.create as its
                    // last argument.
                    GameWorld.addActor(FileItem.create((byte) type, ownerId, actorId, extra));
                    requestActor(actorId);
                }
                break;
            }
        }
    }

    public static void handleActorUpdate(Packet packet) {
        // Rewinding lets a packet replayed from packetCache be parsed from the start again.
        packet.rewind();
        int flags = packet.readUnsignedByte();
        boolean hasPosition = (flags >> 7 & 1) == 1;
        boolean hasMove = (flags >> 6 & 1) == 1;
        boolean hasVitals = (flags >> 5 & 1) == 1;
        boolean hasStatus = (flags >> 4 & 1) == 1;
        boolean hasExtra = (flags >> 3 & 1) == 1;
        int actorId = packet.readInt();
        // Bits 7 to 3 select optional sections that follow in this fixed order: position, move,
        // vitals, status, extra; the low 3 bits give the actor type.
        int type = flags & 7;
        int targetX = 0;
        int targetY = 0;
        int moveDir = 0;
        int moveTarget = 0;
        int moveStep = 0;
        short status = 0;
        int targetBuilding = -1;
        // Each section present adds one decimal digit: a unit with position and status gives
        // 110010, and buildings start from 200000.
        int updateMask = 100000;
        Actor actor = null;
        switch (type) {
            case 1:
                actor = GameWorld.getUnit(actorId);
                if (actor != null) {
                    ((Dialog) actor).startTime = System.currentTimeMillis();
                    break;
                }
                // An unknown unit is created with actorId as both owner and id, then requested.
                actor = Dialog.create(actorId, actorId);
                GameWorld.addActor(actor);
                requestActor(actorId);
                break;
            case 3:
            case 5:
                actor = GameWorld.getBuilding(actorId);
                updateMask = 200000;
                break;
        }
        if (hasPosition) {
            updateMask += 10000;
            int scene = packet.readUnsignedShort();
            int region = -1;
            // the high bit announces an extra region value
            if (scene >> 15 == 1) {
                region = packet.readInt();
                scene &= 0x7fff;
            }
            if (actor != null) {
                actor.motion.setSelectedIndex(scene);
                if (type == 1) {
                    actor.motion.setTag(region);
                } else {
                    // Buildings take their tag from the current selection, while units use the
                    // region from the packet.
                    actor.motion.setTag(GameWorld.selection.motion.getTag());
                }
            }
            targetX = packet.readUnsignedShort();
            targetY = packet.readUnsignedShort();
            // Only a unit still marked with the unknown x from applyActorPresence is placed
            // directly; later positions go through moveTo.
            if (actor != null && actor.motion.getX() == -1000) {
                actor.motion.setPosition(targetX, targetY);
            }
        }
        if (hasMove) {
            updateMask += 1000;
            moveDir = packet.readUnsignedByte();
            moveTarget = packet.readInt();
            moveStep = packet.readUnsignedByte();
            switch (type) {
                case 3:
                case 5:
                    targetBuilding = packet.readInt();
                    break;
            }
        }
        if (actor != null && hasVitals) {
            updateMask += 100;
            // hp and mp arrive as single bytes against a fixed maximum of 200.
            actor.hpMax = 200;
            actor.hp = packet.readUnsignedByte();
            actor.mpMax = 200;
            actor.mp = packet.readUnsignedByte();
            // The team panel is refreshed only while the selection has a parent or children.
            if (type == 1 && (GameWorld.selection.parent != null || GameWorld.selection.children.size() > 0)) {
                Channel script = Scene.findByName("game_panel").getVm();
                synchronized (script) {
                    script.invoke("RefreshTeamPanel", new int[]{script.toIndex(packet), script.toIndex(actor), actorId, actor.hpMax, actor.hp, actor.mpMax, actor.mp});
                }
            }
            if (actor == GameWorld.selection.target) {
                GameWorld.instance.postCommand(14020, null);
            }
        }
        if (actor != null && hasStatus) {
            updateMask += 10;
            status = packet.readShort();
            // The lowest bit is ignored when deciding whether to notify the script, and the new
            // status is stored either way; that bit is passed on to moveTo below.
            if ((actor.priority & 0xfffe) != (status & 0xfffe)) {
                Channel script = Scene.findById(Scene.gameWorldId).getVm();
                synchronized (script) {
                    script.invoke("UnitMoveForthChanged", new int[]{script.toIndex(packet), script.toIndex(actor), type, actorId, status, actor.priority});
                }
            }
            actor.priority = status;
        }
        if (actor != null && hasExtra) {
            updateMask++;
            int extra = packet.readUnsignedByte();
            Channel script = Scene.findByName("game_world").getVm();
            synchronized (script) {
                script.invoke("UnitMoveFifthChanged", new int[]{script.toIndex(packet), script.toIndex(actor), type, actorId, extra});
            }
        }
        // Movement starts only for an idle actor (not attacking, no queued waypoints) and only
        // when position, move and status all arrived together; the direction is doubled on the
        // way.
        if (actor != null && !actor.attacking && actor.waypoints.size() == 0 && hasPosition && hasMove && hasStatus) {
            actor.moveTo(targetX, targetY, actor.spawnX, actor.spawnY, (status & 1) == 1, moveDir << 1, moveTarget, moveStep, targetBuilding);
        }
        // detailRequested makes the detail request go out once per unit.
        if (type == 1 && actor != null && !actor.detailLoaded && !actor.detailRequested) {
            requestActorDetail(actorId);
            actor.detailRequested = true;
        }
        packet.closed = true;
    }

    // Replays a cached packet for a known actor, otherwise asks the server for it
    public static void requestActor(int actorId) {
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            // The cache key comes from the actor's status and count; a hit is rewound, has the
            // actor id written into it and is queued locally instead of going to the network.
            Packet cached = (Packet) packetCache.get(makeKey(actor.getStatus(), actor.getCount()));
            if (cached != null) {
                cached.rewind();
                cached.patchInt(actorId);
                GameWorld.queueMessage(cached);
                return;
            }
        }
        // Without a cached packet the actor is requested by id from the server.
        Packet packet = new Packet(196);
        try {
            packet.writeInt(actorId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NetTask.send(packet);
    }

    public static void handleActorRemoved(Packet packet) {
        int actorId = packet.readInt();
        // The packet is closed before the removal so nothing reads it further.
        packet.closed = true;
        GameWorld.removeActorById(actorId);
    }

    public static void handleUnitRemoved(Packet packet) {
        int actorId = packet.readInt();
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            // Only actors whose status is 1 are removed; other statuses are left alone.
            switch (actor.getStatus()) {
                case 1:
                    GameWorld.removeActorById(actorId);
                    break;
            }
        }
    }

    public static void sendInteraction(int type, int actorId, int targetId, boolean detail) {
        Packet packet;
        // The detail flag picks the packet id only; both carry elapsed time, actor id, target id
        // and the type byte.
        if (detail) {
            packet = new Packet(107);
        } else {
            packet = new Packet(108);
        }
        try {
            packet.writeInt(NetTask.getElapsed());
            packet.writeInt(actorId);
            packet.writeInt(targetId);
            packet.writeByte((byte) type);
            NetTask.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void handleInteraction(Packet packet, boolean detail) {
        int actorId = packet.readInt();
        int value1 = packet.readInt();
        int value2 = packet.readInt();
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            // Unknown actors are ignored after the fields are read; a known one gets the two
            // values framed by a leading 1 and a trailing 0, with the detail flag picking the
            // command id.
            if (detail) {
                actor.sendCommand(10061, new int[]{1, actorId, value1, value2, 0});
            } else {
                actor.sendCommand(10060, new int[]{1, actorId, value1, value2, 0});
            }
        }
    }

    public static void handleAttackEvent(Packet packet) {
        int actorId = packet.readInt();
        int value1 = packet.readInt();
        int value2 = packet.readInt();
        // The two kind bytes sit between the second and third ints and must be read in that
        // position.
        byte kind1 = packet.readByte();
        byte kind2 = packet.readByte();
        int value3 = packet.readInt();
        int value4 = packet.readInt();
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            actor.sendCommand(10070, new int[]{1, actorId, value1, value2, kind1, kind2, value3, value4});
        }
    }

    public static void handleEffectEvent(Packet packet) {
        int kind = packet.readUnsignedByte();
        int actorId = packet.readInt();
        int value1 = packet.readInt();
        int value2 = packet.readInt();
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            // The kind byte is read before the actor id but passed after the leading 1, ahead of
            // the id.
            actor.sendCommand(10130, new int[]{1, kind, actorId, value1, value2});
        }
    }

    public static void handleWorldUpdate(Packet packet) {
        packet.closed = true;
        // Java evaluates arguments left to right, so the four ints reach setSpawnValues in stream
        // order.
        GameWorld.setSpawnValues(packet.readInt(), packet.readInt(), packet.readInt(), packet.readInt());
    }

    public static void sendText(String text) {
        Packet packet = new Packet(191);
        try {
            // The account name precedes the text, so the receiver reads two strings.
            packet.writeString(Config.getAccountName());
            packet.writeString(text);
            NetTask.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleResourceData(Packet packet) {
        String name = packet.readString();
        int id = packet.readInt();
        byte[] data = packet.readByteArray();
        // The loader thread puts the data, then saves the index (while sound is on, else at its next
        // reset), so the data outlasts a restart.
        ResourceLoader loader = Engine.loader.resourceLoader;
        // Both callbacks go to the same loader queue in this order, so the data is stored before
        // the index save is requested.
        loader.enqueueCallback((byte) 110, Config.resourceCache, name, data, id);
        loader.enqueueCallback((byte) 111, Config.resourceCache, null, null, 1);
    }

    public static void sendActionRequest(int value1, int value2, int value3) {
        // Any failure while building or sending is dropped without a trace.
        Packet packet = new Packet(162);
        try {
            packet.writeInt(value1);
            packet.writeInt(value2);
            packet.writeInt(value3);
            NetTask.send(packet);
        } catch (Exception e) {}
    }

    public static void sendSettingRequest(int id, int value1, int value2, int value3) {
        Packet packet = new Packet(174);
        try {
            packet.writeInt(id);
            // Each value keeps only its low byte, so 300 is sent as 44.
            packet.writeByte((byte) value1);
            packet.writeByte((byte) value2);
            packet.writeByte((byte) value3);
            NetTask.send(packet);
        } catch (Exception e) {}
    }

    public static void handleStateEvent(Packet packet) {
        int actorId = packet.readInt();
        int time = packet.readInt();
        short x = packet.readShort();
        short y = packet.readShort();
        int mode = packet.readUnsignedByte();
        short status = packet.readShort();
        // The packet is closed once its fields are read; the command array moves status ahead of x
        // and y relative to the read order.
        packet.closed = true;
        Actor actor = GameWorld.getActorById(actorId);
        if (actor != null) {
            actor.sendCommand(10150, new int[]{1, actorId, time, status, x, y, mode});
        }
    }
}
