/*
 * Stand-in for the terminal's SDK (com.vanstone.*), which no registry serves: the state of the
 * terminal's devices behind the stand-in's API classes. Every call returns 0 unless a test makes
 * it fail; what the app hands to a device is kept; what would come from outside the terminal
 * (a swiped card, a chip card, a contactless card, keys pressed on the PIN pad, the printer's
 * state, the kernels' decisions) is what a test sets here, and nothing while unset.
 */
package com.vanstone;

import android.graphics.Bitmap;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.trans.api.struct.ApduSend;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Terminal {
    /** Every call made, in order, as "Class.method". */
    public static final List<String> calls = new ArrayList<>();
    private static final Map<String, Integer> codes = new HashMap<>();

    /** Swiped tracks 1 to 3 (null: nothing swiped). */
    public static String[] tracks;
    /** The chip card's ATR (null: no card in the slot), its answer to every APDU (data and SW1 SW2) and the commands it received. */
    public static byte[] atr, apduAnswer;
    public static final List<ApduSend> apdus = new ArrayList<>();
    /** Serial number of the card in the contactless field (null: no card). */
    public static byte[] ctlsCard;
    /** The printer's state word (null: paper in, not overheated) and the pages printed, each the bitmaps of one job. */
    public static Integer printState;
    public static final List<List<Bitmap>> pages = new ArrayList<>();
    /** The PIN pad's serial number as it reads it, and what is pressed on it: digits then Enter, or "cancel", "timeout", "error". */
    public static String pinPadSn, pinEntry;
    /** The PIN lengths the PIN pad was last told to accept. */
    public static byte[] pinLengths;
    /** The keys written to the PIN pad, by "master N" and "work N". */
    public static final Map<String, byte[]> keys = new HashMap<>();
    /** The card's answer to SELECT PPSE, and its data elements by tag. */
    public static COMMON_PPSE_STATUS ppse;
    public static final Map<Integer, byte[]> tlv = new HashMap<>();
    /** The amount the last kernel was given to pre-process. */
    public static byte[] amount;
    /** The kernels' decisions: the path taken, the CVM, and whether to go online. */
    public static Integer path, cvm, needOnline;

    public static void reset() {
        calls.clear();
        codes.clear();
        tracks = null;
        atr = apduAnswer = ctlsCard = null;
        apdus.clear();
        printState = null;
        pages.clear();
        pinPadSn = pinEntry = null;
        pinLengths = null;
        keys.clear();
        ppse = null;
        tlv.clear();
        amount = null;
        path = cvm = needOnline = null;
        kept.clear();
    }

    /** Makes the named call ("Class.method") return code from now on. */
    public static void fail(String call, int code) {
        codes.put(call, code);
    }

    public static int call(String name) {
        calls.add(name);
        Integer code = codes.get(name);
        return code == null ? 0 : code;
    }

    /** What the app handed over: parameters and callbacks by their class, lists of applications and CAPKs by the class of their items. */
    public static final Map<Class<?>, Object> kept = new HashMap<>();

    public static int keep(String name, Object param) {
        int code = call(name);
        if (code == 0) kept.put(param.getClass(), copy(param, newInstance(param.getClass())));
        return code;
    }

    public static int giveBack(String name, Object param) {
        int code = call(name);
        Object saved = kept.get(param.getClass());
        if (code == 0 && saved != null) copy(saved, param);
        return code;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> list(Class<T> kind) {
        Object list = kept.get(kind);
        if (list == null) kept.put(kind, list = new ArrayList<T>());
        return (List<T>) list;
    }

    public static <T> int add(String name, T item, Class<T> kind) {
        int code = call(name);
        if (code == 0) list(kind).add(copy(item, newInstance(kind)));
        return code;
    }

    public static int clear(String name, Class<?> kind) {
        int code = call(name);
        if (code == 0) list(kind).clear();
        return code;
    }

    /** Writes a decision into a kernel's output slot, when a test has set it. */
    public static void out(int[] slot, Integer value) {
        if (value != null) slot[0] = value;
    }

    /** Copies the public fields of a device structure, arrays and nested structures into the ones to already holds. */
    public static <T> T copy(Object from, T to) {
        try {
            for (Field f : from.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value = f.get(from);
                if (value != null && value.getClass().isArray()) {
                    System.arraycopy(value, 0, f.get(to), 0, Array.getLength(value));
                } else if (value != null && !f.getType().isPrimitive()) {
                    copy(value, f.get(to));
                } else {
                    f.set(to, value);
                }
            }
            return to;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T newInstance(Class<T> kind) {
        try {
            return kind.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
