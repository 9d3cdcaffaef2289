package org.elreria.devices;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import dalvik.system.DexFile;

/**
 * Logging, hex and XML field conversions, and the start-up helpers HitsService calls.
 */
public class SwcfUtils {
    private static final String PACKAGE = "org.elreria.devices";

    public static void LogString(String tag, String value) {
        Log.d(tag, value);
    }

    public static void LogInt(String tag, int value) {
        Log.d(tag, Integer.toString(value));
    }

    public static void LogLong(String tag, long value) {
        Log.d(tag, Long.toString(value));
    }

    public static void LogByte(String tag, byte value) {
        Log.d(tag, byteArrayToHexString(new byte[]{value}, 1));
    }

    public static void LogBytes(String tag, byte[] value) {
        Log.d(tag, byteArrayToHexString(value, value.length));
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Upper-case hex of the first len bytes.
     */
    public static String byteArrayToHexString(byte[] bytes, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%02X", bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Decodes the hex into the start of field; an empty string leaves the field as it is.
     */
    public static void setHexStrToByteArrayField(String hex, byte[] field) {
        byte[] bytes = hexStringToByteArray(hex);
        System.arraycopy(bytes, 0, field, 0, bytes.length);
    }

    public static void setStringToByteArrayField(String text, byte[] field) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, field, 0, bytes.length);
    }

    /**
     * The setters below return the value read, or current when there is none, so that an empty
     * XML tag keeps the field's present value.
     */
    public static byte setHexStrToByteField(String hex, byte current) {
        try {
            return (byte) Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    public static int setStrToIntField(String decimal, int current) {
        try {
            return Integer.parseInt(decimal);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    public static long setStrToLongField(String decimal, long current) {
        try {
            return Long.parseLong(decimal);
        } catch (NumberFormatException e) {
            return current;
        }
    }

    public static String getLastBytes(String s, int n) {
        return s.substring(s.length() - n);
    }

    public static int str2int(String s) {
        return Integer.parseInt(s);
    }

    public static String getPackagePath(Context context) {
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Copies the app's own assets under path. AssetManager.list("") also lists the framework's
     * asset folders, so those are left out.
     */
    public static void copyAssets(Context context, String path) {
        AssetManager assets = context.getAssets();
        try {
            List<String> framework = Arrays.asList(Resources.getSystem().getAssets().list(""));
            for (String name : assets.list("")) {
                if (!framework.contains(name)) {
                    copyAsset(assets, name, new File(path, name));
                }
            }
        } catch (IOException e) {
            LogString("copyAssets", e.toString());
        }
    }

    private static void copyAsset(AssetManager assets, String name, File to) throws IOException {
        String[] children = assets.list(name);
        if (children.length > 0) {
            for (String child : children) {
                copyAsset(assets, name + "/" + child, new File(to, child));
            }
            return;
        }
        to.getParentFile().mkdirs();
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * The names of the app's classes in this package and below, separated by ';'. They are read
     * from the app's dex file; where the code is no dex file (Robolectric runs it from a folder of
     * class files) that folder is read instead.
     */
    public static String getPackageClassList(Context context) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<String> entries = new DexFile(context.getPackageCodePath()).entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement());
            }
        } catch (Exception e) {
            String self = SwcfUtils.class.getName().replace('.', '/') + ".class";
            File root = new File(SwcfUtils.class.getClassLoader().getResource(self).getPath()).getParentFile();
            listClasses(root, PACKAGE, names);
        }
        List<String> classes = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith(PACKAGE + ".")) {
                classes.add(name);
            }
        }
        return TextUtils.join(";", classes);
    }

    private static void listClasses(File dir, String prefix, List<String> names) {
        for (File file : dir.listFiles()) {
            String name = prefix + "." + file.getName();
            if (file.isDirectory()) {
                listClasses(file, name, names);
            } else if (name.endsWith(".class")) {
                names.add(name.substring(0, name.length() - ".class".length()));
            }
        }
    }

    public static native void initSWCF(String classList);
}
