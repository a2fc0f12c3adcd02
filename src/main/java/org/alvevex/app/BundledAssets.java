/*
 * Installs the files a manifest describes under a root directory, where each manifest line is a
 * 64-digit lowercase SHA-256, two spaces and a relative path. install parses the manifest,
 * compares it byte for byte with the copy stored as .bundled-assets by the previous run, rewrites
 * missing or mismatched files atomically through temporary files, and deletes files that only the
 * old manifest listed. Affected directories are then flushed deepest first through the
 * DirectorySync callback, and the new manifest is written last, so an interrupted install leaves
 * the old manifest and the next run repeats the comparison.
 */
package org.alvevex.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class BundledAssets {
    /**
     * The stream returned here is closed by replace once it has been copied.
     */
    interface Source {
        InputStream open(String path) throws IOException;
    }

    interface DirectorySync {
        void sync(File directory) throws IOException;
    }

    /**
     * Matches the first 66 characters of a row: 64 lowercase hex digits followed by two spaces.
     */
    private static final Pattern ROW = Pattern.compile("[0-9a-f]{64}  ");
    private static final Pattern PATH =
            Pattern.compile("(gb_maps|text|soundfonts)/[A-Za-z0-9_./ -]+");

    private static Map<String, String> parse(byte[] bytes) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        // split drops trailing empty strings, so a final newline is accepted; an input of only
        // "\n" yields no rows and reaches the empty check, while zero bytes yield one empty row
        // and fail as invalid.
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            // Requiring 67 characters guarantees a path of at least one character; a stray "\r"
            // ends up in the path and PATH rejects it.
            if (line.length() < 67 || !ROW.matcher(line.substring(0, 66)).matches())
                throw new IOException("Invalid bundled manifest row");
            String path = line.substring(66);
            if (!PATH.matcher(path).matches())
                throw new IOException("Invalid bundled asset path: " + path);
            // The -1 limit keeps trailing empty parts, so "text/" and "text//a" are rejected as
            // well.
            for (String part : path.split("/", -1))
                if (part.isEmpty() || part.equals(".") || part.equals(".."))
                    throw new IOException("Invalid bundled asset path: " + path);
            if (result.put(path, line.substring(0, 64)) != null)
                throw new IOException("Duplicate bundled asset: " + path);
        }
        if (result.isEmpty()) throw new IOException("Empty bundled manifest");
        return result;
    }

    private static File destination(File root, String relative) throws IOException {
        File file = new File(root, relative);
        // Any symbolic link below the canonical root makes the resolved path differ from the
        // absolute one.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile()))
            throw new IOException("Bundled asset crosses a symbolic link: " + relative);
        return file;
    }

    private static String hash(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1; )
                digest.update(buffer, 0, count);
        }
        StringBuilder text = new StringBuilder(64);
        // Masking to 0..255 makes each byte print as exactly two hex digits, so 0xFF gives "ff".
        for (byte b : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", b & 255));
        return text.toString();
    }

    private static void replace(File destination, InputStream input) throws IOException {
        File temporary = null;
        try (InputStream source = input) {
            // The temporary file sits in the destination's own directory so the move can be an
            // atomic rename, and its data is flushed before the rename.
            temporary = File.createTempFile(".bundled-", ".new", destination.getParentFile());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = source.read(buffer)) != -1; )
                    output.write(buffer, 0, count);
                output.getFD().sync();
            }
            Files.move(
                    temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary file no longer exists, so this removes it only
            // when an earlier step failed.
            if (temporary != null) Files.deleteIfExists(temporary.toPath());
        }
    }

    static void install(File root, byte[] manifestBytes, Source source, DirectorySync sync)
            throws IOException, NoSuchAlgorithmException {
        // The root is made canonical so the symbolic link check and the equals(root) stops in the
        // directory walks compare like with like.
        root = root.getCanonicalFile();
        File manifest = new File(root, ".bundled-assets");
        Map<String, String> wanted = parse(manifestBytes);
        byte[] previousBytes = manifest.isFile() ? Files.readAllBytes(manifest.toPath()) : null;
        boolean sameManifest = Arrays.equals(previousBytes, manifestBytes);
        Map<String, String> previous = null;
        // With an identical manifest every hash compares with itself, so a file only has to exist;
        // with a different but readable old manifest, a file is valid when it exists and its old
        // and new hashes agree, and files are hashed from disk only when there is no readable old
        // manifest.
        if (sameManifest) {
            previous = wanted;
        } else if (previousBytes != null) {
            // An unreadable old manifest means every file is verified by hashing.
            try {
                previous = parse(previousBytes);
            } catch (IOException ignored) {
            }
        }
        Set<File> directories = new LinkedHashSet<>();
        boolean changed = false;
        for (Map.Entry<String, String> item : wanted.entrySet()) {
            File file = destination(root, item.getKey());
            boolean valid = file.isFile()
                    && item.getValue().equals(
                            previous != null ? previous.get(item.getKey()) : hash(file));
            // With a changed manifest even valid files fall through so that their directories are
            // flushed.
            if (sameManifest && valid) continue;
            for (File directory = file.getParentFile(); directory != null;
                    directory = directory.getParentFile()) {
                directories.add(directory);
                if (directory.equals(root)) break;
            }
            if (!valid) {
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("Cannot create " + parent);
                replace(file, source.open(item.getKey()));
                changed = true;
            }
        }
        if (previous != null)
            for (String relative : previous.keySet()) {
                if (wanted.containsKey(relative)) continue;
                File file = destination(root, relative);
                if (Files.deleteIfExists(file.toPath())) changed = true;
                for (File directory = file.getParentFile(); directory != null;
                        directory = directory.getParentFile()) {
                    // Only directories that still exist are recorded, because flushing opens them.
                    if (directory.isDirectory()) directories.add(directory);
                    if (directory.equals(root)) break;
                }
            }
        // Nothing was rewritten or deleted and the stored manifest already matches, so nothing
        // needs flushing or recording.
        if (sameManifest && !changed) return;
        List<File> ordered = new ArrayList<>(directories);
        // Longest path first puts children before parents, so root/text/a is flushed before
        // root/text.
        ordered.sort(new Comparator<File>() {
            public int compare(File left, File right) {
                return Integer.compare(right.getPath().length(), left.getPath().length());
            }
        });
        for (File directory : ordered) {
            sync.sync(directory);
        }
        // The manifest is replaced only after the files and their directories are flushed, and the
        // final flush of the root makes its rename durable.
        replace(manifest, new ByteArrayInputStream(manifestBytes));
        sync.sync(root);
    }
}
