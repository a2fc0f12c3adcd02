/*
 * Runs BundledAssets.install on a temporary folder with a fake asset reader backed by the assets
 * map, and records each path it opens and each directory it syncs. A manifest row is the lowercase
 * hex SHA-256 of a file's contents, two spaces and the path, and each row ends with a newline. The
 * stored copy lives in .bundled-assets under the root.
 */
package org.alvevex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundledAssetsTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    /**
     * Maps each asset path to its contents. Both the manifest hashes and the bytes the fake reader
     * serves come from here, so changing an entry changes both.
     */
    private final Map<String, String> assets = new HashMap<>();
    private final List<String> opened = new ArrayList<>();
    private final List<String> synced = new ArrayList<>();
    private File root;

    @Before
    public void assets() {
        assets.put("text/a.txt", "a");
        assets.put("text/b.txt", "b");
    }

    private String row(String path) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(assets.get(path).getBytes(UTF_8));
        // BigInteger(1, ...) keeps the digest positive and %064x pads it to 64 hex digits, so a
        // digest that begins with zero bytes still gives a full-width hash.
        return String.format("%064x  %s", new BigInteger(1, digest), path);
    }

    private byte[] manifest(String... paths) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String path : paths) text.append(row(path)).append('\n');
        return text.toString().getBytes(UTF_8);
    }

    private void install(byte[] manifest) throws Exception {
        // The root is created once per test and made canonical, so relativize in the sync callback
        // gives short paths such as text, and an empty string for the root itself.
        if (root == null) root = temporary.newFolder("files").getCanonicalFile();
        File stored = new File(root, ".bundled-assets");
        BundledAssets.install(root, manifest, path -> {
            opened.add(path);
            return new ByteArrayInputStream(assets.get(path).getBytes(UTF_8));
        }, directory -> synced.add(root.toPath().relativize(directory.toPath())
                + (stored.exists() ? "(after manifest)" : "")));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), UTF_8);
    }

    private void installed(String... paths) throws Exception {
        install(manifest(paths));
        // Clears the baseline install's opens and syncs, so the following asserts see only the
        // next install.
        opened.clear();
        synced.clear();
    }

    @Test
    public void unchangedManifestChangesOnlyMissingFiles() throws Exception {
        installed("text/a.txt", "text/b.txt");
        install(manifest("text/a.txt", "text/b.txt"));
        assertEquals(List.of(), opened);
        assertEquals(List.of(), synced);

        new File(root, "text/b.txt").delete();
        install(manifest("text/a.txt", "text/b.txt"));
        assertEquals(List.of("text/b.txt"), opened);
        assertEquals("b", read("text/b.txt"));
    }

    @Test
    public void changedManifestRewritesChangedAndRemovesUnlistedFiles() throws Exception {
        assets.put("gb_maps/c.map", "c");
        installed("text/a.txt", "text/b.txt", "gb_maps/c.map");
        assets.put("text/a.txt", "new a");
        byte[] changed = manifest("text/a.txt", "text/b.txt");
        install(changed);
        // Only a.txt, whose hash changed, is read again, while c.map, no longer listed, is
        // deleted.
        assertEquals(List.of("text/a.txt"), opened);
        assertEquals("new a", read("text/a.txt"));
        assertFalse(new File(root, "gb_maps/c.map").exists());
        assertArrayEquals(changed, Files.readAllBytes(new File(root, ".bundled-assets").toPath()));
    }

    @Test
    public void unreadableOldManifestChecksEveryFileByHash() throws Exception {
        installed("text/a.txt", "text/b.txt");
        Files.write(new File(root, ".bundled-assets").toPath(), "not a manifest".getBytes(UTF_8));
        Files.write(new File(root, "text/b.txt").toPath(), "damaged".getBytes(UTF_8));
        install(manifest("text/a.txt", "text/b.txt"));
        // With the stored manifest unreadable, each file is hashed on disk: a.txt still matches
        // and is skipped, while the damaged b.txt is read again.
        assertEquals(List.of("text/b.txt"), opened);
        assertEquals("b", read("text/b.txt"));
    }

    @Test
    public void directoriesSyncChildFirstAndManifestLast() throws Exception {
        assets.put("gb_maps/deep/a.map", "a");
        install(manifest("gb_maps/deep/a.map", "text/b.txt"));
        // The deepest directory syncs first, then its parent, then text, then the root ("") before
        // the manifest is written, and the root once more afterwards as "" plus the marker.
        assertEquals(Arrays.asList("gb_maps/deep", "gb_maps", "text", "", "(after manifest)"), synced);
    }

    @Test
    public void rejectedManifestLeavesStoredManifest() throws Exception {
        byte[] good = manifest("text/a.txt");
        installed("text/a.txt");
        // 64 hex digits plus two spaces gives 66 characters, the row up to its path.
        String hash = row("text/a.txt").substring(0, 66);
        Files.createSymbolicLink(new File(root, "soundfonts").toPath(),
                temporary.newFolder("elsewhere").toPath());
        // Each of these must be refused: a hash that isn't hex, a trailing carriage return, the
        // top folder other, ., .. and empty segments, a path listed twice, and a path through the
        // soundfonts link.
        for (String bad : new String[] {"xyz  text/a.txt", hash + "text/a.txt\r", hash + "other/a.txt",
                hash + "text/../a.txt", hash + "text/./a.txt", hash + "text//a.txt",
                row("text/a.txt") + "\n" + row("text/a.txt"), hash + "soundfonts/a.sf2"}) {
            assertThrows(bad, IOException.class, () -> install(bad.getBytes(UTF_8)));
            // A refused manifest leaves the stored one as the last good install wrote it.
            assertArrayEquals(good, Files.readAllBytes(new File(root, ".bundled-assets").toPath()));
        }
        // Every refusal happens before any asset is opened.
        assertEquals(List.of(), opened);
    }
}
