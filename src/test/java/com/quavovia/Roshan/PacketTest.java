/*
 * Round-trip tests for Packet, a keyed tree that serialize() writes as bytes and parse() reads
 * back. parse returns every packet it finds back to back, and null when the input is empty. Adding
 * a child with a key that is already used replaces the first child. The reading checks are tested
 * too: a cut stream ends in EOFException, a changed first byte ends in IOException, and a child
 * longer than the bytes left gives an "Invalid packet length" message.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

import unnamed.Packet;

public class PacketTest {

    @Test
    public void childLengthsMakeTheWireForm() throws Exception {
        Packet p = new Packet((short) 7);
        p.add(new Packet((short) 1, 42));
        // A key-7 packet with one int child comes to 19 bytes. Adding a child with "abc" adds 6
        // bytes of header and 3 of text, for 28 in all.
        assertEquals(19, p.serialize().length);
        p.add(new Packet((short) 2, "abc"));
        byte[] b = p.serialize();
        assertEquals(19 + 6 + 3, b.length);
        Packet back = Packet.parse(b)[0];
        assertEquals(7, back.getKey());
        assertEquals(42, back.getInteger((short) 1).intValue());
        assertEquals("abc", back.getString((short) 2));
    }

    @Test
    public void longChildrenKeepTheirKeysAndAnEmptyValueHasNoByte() throws Exception {
        Packet p = new Packet();
        p.add(new Packet((short) 3, 5L));
        p.add(new Packet((short) 4, 6L));
        // An empty byte array is written, but getByte reads it back as null.
        p.add(new Packet((short) 5, new byte[0]));
        Packet back = Packet.parse(p.serialize())[0];
        assertEquals(5L, back.getLong((short) 3).longValue());
        assertEquals(6L, back.getLong((short) 4).longValue());
        assertNull(back.getByte((short) 5));
    }

    @Test
    public void aRepeatedKeyReplacesTheFirst() throws Exception {
        Packet p = new Packet();
        p.add(new Packet((short) 1, "a"));
        p.add(new Packet((short) 1, "b"));
        // The second child with key 1 replaces the first, so size() stays 1 and "b" is what comes
        // back.
        assertEquals(1, p.size());
        assertEquals("b", Packet.parse(p.serialize())[0].getString((short) 1));
    }

    @Test
    public void aShortOrWrongStreamIsRefused() throws Exception {
        Packet p = new Packet();
        p.add(new Packet((short) 1, "abc"));
        byte[] b = p.serialize();
        // Dropping the last byte makes readFrom run out of data partway through.
        byte[] cut = new byte[b.length - 1];
        System.arraycopy(b, 0, cut, 0, cut.length);
        try {
            new Packet().readFrom(new ByteArrayInputStream(cut));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof EOFException);
        }
        // Only the first byte is changed, and parse must refuse the packet with an IOException.
        b[0] = 3;
        try {
            Packet.parse(b);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
        // a child longer than what remains
        b[0] = 2;
        // The first byte is 2 again, so the only remaining fault is this changed byte, which gives
        // a child a length beyond the end.
        b[b.length - 4] = 9;
        try {
            Packet.parse(b);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Invalid packet length"));
        }
    }

    @Test
    public void parseReadsPacketsBackToBack() throws Exception {
        Packet a = new Packet((short) 1);
        a.add(new Packet((short) 3, "x"));
        Packet b = new Packet((short) 2);
        byte[] wa = a.serialize();
        byte[] wb = b.serialize();
        byte[] both = new byte[wa.length + wb.length];
        System.arraycopy(wa, 0, both, 0, wa.length);
        System.arraycopy(wb, 0, both, wa.length, wb.length);
        // The two packets are joined with no separator, so parse must use each one's own length to
        // find where the next begins.
        Packet[] packets = Packet.parse(both);
        assertEquals(2, packets.length);
        assertEquals("x", packets[0].getString((short) 3));
        assertEquals(2, packets[1].getKey());
        assertNull(Packet.parse(new byte[0]));
    }
}
