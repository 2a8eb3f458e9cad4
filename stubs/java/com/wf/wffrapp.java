/*
 * Stand-in for the vendor face-recognition engine (com.wf.wffrapp over libwffr*.so), which is not
 * available. Written from the app's calls only. It really compares faces, in a plain way:
 * - a picture's signature is a 16x16 grid of mean luminance over its centre region (the middle
 *   half of its width and of its height, so a picture scaled to any frame size keeps its grid);
 *   the face box it reports is that region;
 * - a picture whose grid is flat (standard deviation below FLAT_STD grey levels) holds no face;
 * - two signatures are compared after normalising each to zero mean and unit deviation:
 *   confidence = 100 * (1 - 3 * meanAbsDiff / UNRELATED_DIFF), clamped to 0..100, so identical
 *   pictures give 100 and pictures differing a third as much as unrelated ones already give 0 (the
 *   same photo through JPEG and camera scores about 85-97, different drawn faces 0-25); a name is
 *   reported only above the threshold the app sets, otherwise "". Grids are compared in the four
 *   quarter turns, as the camera's frames are turned by the app before they get here.
 * The database is <asset path>/wffrdb/db.dat, one line per sample: name TAB 256 hex-coded grid
 * cells. updateFromPCDB takes <asset path>/wffrdbpc/<firstName>_/db.dat, holding either such lines
 * or a JPEG picture, and removes each folder it took in.
 * JPEGs are decoded with javax.imageio (the stand-in runs on the JVM host). There is no liveness
 * test and no licence logic: SetOnlineLicensing is only kept as a flag.
 */
package com.wf;

import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class wffrapp {
    private static final String TAG = "wffrapp";

    private static final int GRID = 16;
    private static final double FLAT_STD = 4.0;
    /**
     * Mean absolute difference expected between two unrelated normalised grids (2 / sqrt(pi)).
     */
    private static final double UNRELATED_DIFF = 2.0 / Math.sqrt(Math.PI);

    /** Result codes: 0 OK. */
    private static final int NO_FACE = 1;
    private static final int UNREADABLE = 2;
    private static final int STORE_FAILED = 50;

    /** 0 idle, 1 recognise, 2 enrol. */
    public static volatile int currentState = 0;
    /** 1 once the database is loaded for recognition; 0 makes the next run load it again. */
    public static volatile int frInitialized = 0;
    public static volatile int recognitionSpoofing = 0;
    public static volatile int enrollSpoofing = 0;

    private static String assetPath = "";
    /** Nobody is named until the app sets its threshold. */
    private static float recognitionThreshold = 100f;
    private static int minFaceDetectionSizePercent = 0;
    private static int detectionAlgoType = 0;
    private static int deleteExistingNamePCDBUpdate = 0;
    private static int enrollQualityCheckFlag = 0;
    private static int spoofingSensitivity = 0;
    private static float singleCamSpoofThreshold = 0f;
    private static boolean onlineLicensing = false;
    private static boolean androidVerbose = false;

    private static int[][] faceCoordinates = new int[0][];
    private static String[] names = new String[0];
    private static float[] confidence = new float[0];
    private static int[] faceTypes = new int[0];
    private static int spoofingStatus = 0;

    private static final List<String> dbNames = new ArrayList<>();
    private static final List<int[]> dbGrids = new ArrayList<>();
    /** The db.dat the in-memory database was read from, null when not loaded. */
    private static File loadedFrom;

    // ---- configuration

    public static synchronized void setAssetPath(String path) {
        assetPath = path;
    }

    public static synchronized String getAssetPath() {
        return assetPath;
    }

    public static synchronized void setState(int state) {
        currentState = state;
    }

    public static synchronized int getState() {
        return currentState;
    }

    public static synchronized void SetRecognitionThreshold(float threshold) {
        recognitionThreshold = threshold;
    }

    public static synchronized float GetRecognitionThreshold() {
        return recognitionThreshold;
    }

    public static synchronized void SetMinFaceDetectionSizePercent(int percent) {
        minFaceDetectionSizePercent = percent;
    }

    public static synchronized int GetMinFaceDetectionSizePercent() {
        return minFaceDetectionSizePercent;
    }

    public static synchronized void SetDetectionAlgoType(int type) {
        detectionAlgoType = type;
    }

    public static synchronized int GetDetectionAlgoType() {
        return detectionAlgoType;
    }

    public static synchronized void SetDeleteExistingNamePCDBUpdate(int flag) {
        deleteExistingNamePCDBUpdate = flag;
    }

    public static synchronized int GetDeleteExistingNamePCDBUpdate() {
        return deleteExistingNamePCDBUpdate;
    }

    /**
     * Kept; the stand-in's only quality test is the face test every enrolment makes.
     */
    public static synchronized void SetEnrollQualityCheckFlag(int flag) {
        enrollQualityCheckFlag = flag;
    }

    public static synchronized void SetSpoofingSensitivity(int sensitivity) {
        spoofingSensitivity = sensitivity;
    }

    public static synchronized int GetSpoofingSensitivity() {
        return spoofingSensitivity;
    }

    /**
     * There is no single-camera spoof model here.
     */
    public static synchronized float getSingleCamSpoofThreshold() {
        return singleCamSpoofThreshold;
    }

    /**
     * 1 (live) when the last run saw a face: the stand-in cannot tell a picture from a person.
     */
    public static synchronized int GetSpoofingStatus() {
        return spoofingStatus;
    }

    /**
     * Only kept; it grants nothing.
     */
    public static synchronized void SetOnlineLicensing(boolean online) {
        onlineLicensing = online;
    }

    public static synchronized void setAndroidVerbose(boolean verbose) {
        androidVerbose = verbose;
    }

    // ---- recognition

    /**
     * Looks for a face in an NV21 frame and matches it against the database; only in state 1. An
     * empty frame, or any other state, just clears the results.
     */
    public static synchronized void startExecution(byte[] nv21, int width, int height, String name, boolean simpleSpoof) {
        clearResults();
        if (currentState != 1 || nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return;
        }
        if (frInitialized == 0 || loadedFrom == null) {
            loadedFrom = null;
            if (getDatabase() != 0) {
                return;
            }
            frInitialized = 1;
        }
        if (Math.min(width, height) / 2 * 100 < minFaceDetectionSizePercent * Math.min(width, height)) {
            return;
        }
        int[] grid = grid(nv21, width, height);
        if (grid == null) {
            return;
        }
        float best = 0f;
        String bestName = "";
        for (int i = 0; i < dbGrids.size(); i++) {
            float c = similarity(grid, dbGrids.get(i));
            if (c > best) {
                best = c;
                bestName = dbNames.get(i);
            }
        }
        faceCoordinates = new int[][]{{(width - width / 2) / 2, (height - height / 2) / 2, width / 2, height / 2}};
        names = new String[]{best > recognitionThreshold ? bestName : ""};
        confidence = new float[]{best};
        faceTypes = new int[]{0};
        spoofingStatus = 1;
        if (androidVerbose) {
            Log.d(TAG, "face " + faceCoordinates[0][2] + "px, best " + bestName + " " + best + ", threshold " + recognitionThreshold);
        }
    }

    public static synchronized int[][] getFaceCoordinates() {
        return faceCoordinates;
    }

    public static synchronized String[] getNames() {
        return names;
    }

    public static synchronized float[] getConfidence() {
        return confidence;
    }

    public static synchronized int[] faceType() {
        return faceTypes;
    }

    /**
     * Frees the loaded database and the last results; the next run loads the database again.
     */
    public static synchronized void Release() {
        clearResults();
        dbNames.clear();
        dbGrids.clear();
        loadedFrom = null;
        frInitialized = 0;
    }

    // ---- enrolment

    /**
     * 0 when the picture holds a face, else NO_FACE or UNREADABLE.
     */
    public static synchronized int verifyImageForEnrollFromJpegBuffer(byte[] jpeg) {
        try {
            return jpegGrid(new ByteArrayInputStream(jpeg)) != null ? 0 : NO_FACE;
        } catch (IOException e) {
            return UNREADABLE;
        }
    }

    /**
     * Adds a sample for name from one JPEG file.
     */
    public static synchronized int runEnrollFromJpegFile(String path, String name) {
        List<String> paths = new ArrayList<>();
        paths.add(path);
        return runEnrollFromJpegFiles(name, paths);
    }

    /**
     * Adds a sample for name from each JPEG file holding a face; 0 when at least one was added.
     */
    public static synchronized int runEnrollFromJpegFiles(String name, List<String> paths) {
        if (name == null || name.isEmpty() || paths == null || getDatabase() != 0) {
            return UNREADABLE;
        }
        int result = NO_FACE;
        int added = 0;
        for (String path : paths) {
            try (InputStream in = Files.newInputStream(new File(path).toPath())) {
                int[] grid = jpegGrid(in);
                if (grid != null) {
                    dbNames.add(name);
                    dbGrids.add(grid);
                    added++;
                }
            } catch (IOException | RuntimeException e) {
                result = UNREADABLE;
            }
        }
        if (added == 0) {
            return result;
        }
        return save() ? 0 : STORE_FAILED;
    }

    // ---- database

    /**
     * Loads the database from the asset path if it is not loaded yet; 0 when it is usable.
     */
    public static synchronized int getDatabase() {
        File file = dbFile();
        if (file != null && file.equals(loadedFrom)) {
            return 0;
        }
        dbNames.clear();
        dbGrids.clear();
        loadedFrom = null;
        if (file == null) {
            return UNREADABLE;
        }
        try {
            if (file.exists()) {
                readRecords(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
            }
            loadedFrom = file;
            return 0;
        } catch (IOException | RuntimeException e) {
            dbNames.clear();
            dbGrids.clear();
            return UNREADABLE;
        }
    }

    /**
     * Distinct enrolled names, or null when the database cannot be read.
     */
    public static synchronized Object[] getDatabaseNames() {
        if (getDatabase() != 0) {
            return null;
        }
        return new LinkedHashSet<>(dbNames).toArray();
    }

    public static synchronized void deleteDatabase() {
        dbNames.clear();
        dbGrids.clear();
        File file = dbFile();
        if (file != null && file.exists()) {
            file.delete();
        }
        loadedFrom = file;
    }

    /**
     * 0 when the name is no longer enrolled, STORE_FAILED when the database cannot be written.
     */
    public static synchronized int deletePersonbyName(String name) {
        Set<String> set = new LinkedHashSet<>();
        set.add(name);
        return DeletePersonByFirstNamesFromDb(set);
    }

    public static synchronized int DeletePersonByFirstNamesFromDb(Set<String> firstNames) {
        if (getDatabase() != 0) {
            return STORE_FAILED;
        }
        if (removeNames(firstNames) == 0) {
            return 0;
        }
        return save() ? 0 : STORE_FAILED;
    }

    /**
     * Takes in every <firstName>_/db.dat under <asset path>/wffrdbpc, replacing the samples already
     * held for that name when SetDeleteExistingNamePCDBUpdate(1) was set, and removes each folder
     * it took in.
     */
    public static synchronized void updateFromPCDB() {
        if (getDatabase() != 0) {
            return;
        }
        File[] dirs = new File(assetPath, "wffrdbpc").listFiles();
        if (dirs == null) {
            return;
        }
        List<File> taken = new ArrayList<>();
        for (File dir : dirs) {
            File dat = new File(dir, "db.dat");
            int cut = dir.getName().lastIndexOf('_');
            if (!dir.isDirectory() || !dat.isFile() || cut <= 0) {
                continue;
            }
            String firstName = dir.getName().substring(0, cut);
            try {
                byte[] bytes = Files.readAllBytes(dat.toPath());
                List<int[]> grids = new ArrayList<>();
                if (bytes.length > 1 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8) {
                    int[] grid = jpegGrid(new ByteArrayInputStream(bytes));
                    if (grid != null) {
                        grids.add(grid);
                    }
                } else {
                    readRecords(new String(bytes, StandardCharsets.UTF_8), grids);
                }
                if (deleteExistingNamePCDBUpdate == 1) {
                    Set<String> set = new LinkedHashSet<>();
                    set.add(firstName);
                    removeNames(set);
                }
                for (int[] grid : grids) {
                    dbNames.add(firstName);
                    dbGrids.add(grid);
                }
                taken.add(dir);
                Log.i(TAG, "updateFromPCDB: " + firstName + " (" + grids.size() + " samples)");
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "updateFromPCDB: " + dat + ": " + e);
            }
        }
        if (!taken.isEmpty() && save()) {
            for (File dir : taken) {
                deleteTree(dir);
            }
        }
    }

    // ---- internals

    private static void clearResults() {
        faceCoordinates = new int[0][];
        names = new String[0];
        confidence = new float[0];
        faceTypes = new int[0];
        spoofingStatus = 0;
    }

    private static File dbFile() {
        if (assetPath == null || assetPath.isEmpty()) {
            return null;
        }
        return new File(new File(assetPath, "wffrdb"), "db.dat");
    }

    private static int removeNames(Set<String> firstNames) {
        int removed = 0;
        for (int i = dbNames.size() - 1; i >= 0; i--) {
            if (firstNames.contains(dbNames.get(i))) {
                dbNames.remove(i);
                dbGrids.remove(i);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Parses "name TAB hex" lines; into the database when grids is null, else only the grids.
     */
    private static void readRecords(String text, List<int[]> grids) {
        for (String line : text.split("\n")) {
            line = line.trim();
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                continue;
            }
            String hex = line.substring(tab + 1).trim();
            if (hex.length() != GRID * GRID * 2) {
                throw new IllegalArgumentException("bad record: " + line);
            }
            int[] grid = new int[GRID * GRID];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            if (grids != null) {
                grids.add(grid);
            } else {
                dbNames.add(line.substring(0, tab));
                dbGrids.add(grid);
            }
        }
    }

    private static boolean save() {
        File file = dbFile();
        if (file == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dbNames.size(); i++) {
            sb.append(dbNames.get(i)).append('\t');
            for (int v : dbGrids.get(i)) {
                sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 15, 16));
            }
            sb.append('\n');
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            loadedFrom = file;
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save " + file + ": " + e);
            return false;
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Grid of a JPEG picture, or null when it holds no face; IOException when it cannot be decoded.
     */
    private static int[] jpegGrid(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("not a readable image");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                luma[y * width + x] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
            }
        }
        return grid(luma, width, height);
    }

    /**
     * Mean luminance of GRID x GRID cells over the centre region of a luminance plane (the Y plane
     * of an NV21 frame); null when the region is too small or flat.
     */
    private static int[] grid(byte[] luma, int width, int height) {
        int regionWidth = width / 2, regionHeight = height / 2;
        if (regionWidth < GRID || regionHeight < GRID) {
            return null;
        }
        int left = (width - regionWidth) / 2;
        int top = (height - regionHeight) / 2;
        int[] grid = new int[GRID * GRID];
        double sum = 0, sumSq = 0;
        for (int cy = 0; cy < GRID; cy++) {
            int y0 = top + cy * regionHeight / GRID, y1 = top + (cy + 1) * regionHeight / GRID;
            for (int cx = 0; cx < GRID; cx++) {
                int x0 = left + cx * regionWidth / GRID, x1 = left + (cx + 1) * regionWidth / GRID;
                long cell = 0;
                for (int y = y0; y < y1; y++) {
                    for (int x = x0; x < x1; x++) {
                        cell += luma[y * width + x] & 0xff;
                    }
                }
                int mean = (int) (cell / ((long) (y1 - y0) * (x1 - x0)));
                grid[cy * GRID + cx] = mean;
                sum += mean;
                sumSq += (double) mean * mean;
            }
        }
        double avg = sum / grid.length;
        double std = Math.sqrt(Math.max(0, sumSq / grid.length - avg * avg));
        return std < FLAT_STD ? null : grid;
    }

    /**
     * Best confidence over the four quarter turns of b.
     */
    private static float similarity(int[] a, int[] b) {
        double[] za = normalise(a), zb = normalise(b);
        double best = 0;
        for (int turn = 0; turn < 4; turn++) {
            double diff = 0;
            for (int i = 0; i < za.length; i++) {
                diff += Math.abs(za[i] - zb[i]);
            }
            diff /= za.length;
            best = Math.max(best, 100.0 * (1.0 - 3.0 * diff / UNRELATED_DIFF));
            // turn b a quarter clockwise: cell (x, y) takes the cell at (y, GRID - 1 - x)
            double[] turned = new double[zb.length];
            for (int y = 0; y < GRID; y++) {
                for (int x = 0; x < GRID; x++) {
                    turned[y * GRID + x] = zb[(GRID - 1 - x) * GRID + y];
                }
            }
            zb = turned;
        }
        return (float) Math.min(100.0, best);
    }

    private static double[] normalise(int[] grid) {
        double sum = 0, sumSq = 0;
        for (int v : grid) {
            sum += v;
            sumSq += (double) v * v;
        }
        double avg = sum / grid.length;
        double std = Math.sqrt(Math.max(1e-9, sumSq / grid.length - avg * avg));
        double[] z = new double[grid.length];
        for (int i = 0; i < grid.length; i++) {
            z[i] = (grid[i] - avg) / std;
        }
        return z;
    }
}
