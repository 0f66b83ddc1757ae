/*
 * Tests LocalFileBrowserModel, which lists a directory and publishes snapshots to the callback
 * passed to its constructor. Every test collects them in `published` and reads them through
 * settled(), which skips LOADING snapshots. The tests cover entry order and kinds, the MAX_ENTRIES
 * cap with the failure of a missing folder, and the rule that a listing from an earlier navigation
 * is dropped once a later navigation has begun.
 */
package com.dratara.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileBrowserModelTest {
    @TempDir Path folder;
    /**
     * The model's publish callback adds each snapshot here, to be read in order.
     */
    private final BlockingQueue<LocalFileBrowserModel.Snapshot> published = new LinkedBlockingQueue<>();

    /** The next published snapshot that is not LOADING. */
    private LocalFileBrowserModel.Snapshot settled() throws InterruptedException {
        while (true) {
            // Each snapshot must arrive within 10 seconds; the loop skips any number of LOADING
            // snapshots.
            LocalFileBrowserModel.Snapshot next = published.poll(10, TimeUnit.SECONDS);
            assertNotNull(next);
            if (next.state() != LocalFileBrowserModel.State.LOADING) return next;
        }
    }

    @Test
    void listsFoldersFirstByNameAndShowsALinkWithoutFollowingIt() throws Exception {
        // The mixed-case names check that ordering ignores case: "A folder" sorts before "b
        // folder", and "B.txt" before "c.txt".
        Files.createDirectory(folder.resolve("b folder"));
        Files.createDirectory(folder.resolve("A folder"));
        Files.writeString(folder.resolve("c.txt"), "hello");
        Files.writeString(folder.resolve("B.txt"), "");
        // The link points at a directory, yet it must still be listed as a link and not as a
        // folder.
        Files.createSymbolicLink(folder.resolve("a link"), folder.resolve("A folder"));
        try (LocalFileBrowserModel model = new LocalFileBrowserModel(published::add)) {
            model.navigate(folder);
            LocalFileBrowserModel.Snapshot listing = settled();
            assertEquals(LocalFileBrowserModel.State.READY, listing.state());
            // Folders come first, then the link, then files, each group sorted by name without
            // regard to case.
            assertEquals(List.of("A folder", "b folder", "a link", "B.txt", "c.txt"),
                listing.entries().stream().map(LocalFileBrowserModel.Entry::name).toList());
            LocalFileBrowserModel.Entry link = listing.entries().get(2);
            assertEquals(LocalFileBrowserModel.Kind.LINK, link.kind());
            // The link has a negative size and can be neither entered nor selected, even though
            // its target is a directory.
            assertTrue(link.size() < 0 && !link.navigableDirectory() && !link.selectableFile());
            assertTrue(listing.entries().get(0).navigableDirectory());
            // The size is that of "hello", which is 5 bytes.
            assertEquals(5L, listing.entries().get(4).size());
            assertTrue(listing.entries().get(4).selectableFile());
        }
    }

    @Test
    void truncatesPastTheLimitAndReportsAFolderThatCannotBeListed() throws Exception {
        // The inclusive bound creates MAX_ENTRIES + 1 files, one past the limit.
        for (int index = 0; index <= LocalFileBrowserModel.MAX_ENTRIES; index++) {
            Files.createFile(folder.resolve("file-" + index));
        }
        try (LocalFileBrowserModel model = new LocalFileBrowserModel(published::add)) {
            model.navigate(folder);
            LocalFileBrowserModel.Snapshot full = settled();
            assertTrue(full.truncated());
            assertEquals(LocalFileBrowserModel.MAX_ENTRIES, full.entries().size());

            // Removing one file leaves exactly MAX_ENTRIES, which must be reported as not
            // truncated: the cap itself is allowed.
            Files.delete(folder.resolve("file-0"));
            model.refresh();
            LocalFileBrowserModel.Snapshot exact = settled();
            assertFalse(exact.truncated());
            assertEquals(LocalFileBrowserModel.MAX_ENTRIES, exact.entries().size());

            Path missing = folder.resolve("missing");
            // A path that does not exist gives FAILED, and the snapshot still carries the
            // directory that was requested.
            model.navigate(missing);
            LocalFileBrowserModel.Snapshot failed = settled();
            assertEquals(LocalFileBrowserModel.State.FAILED, failed.state());
            assertEquals(missing, failed.directory());
        }
    }

    @Test
    void dropsAnOlderListingThatFinishesAfterANewerNavigation() throws Exception {
        Path older = Files.createDirectory(folder.resolve("older"));
        try (LocalFileBrowserModel model = new LocalFileBrowserModel(published::add)) {
            // Holding the model's monitor keeps the first worker from publishing until the second
            // navigation has begun, so its listing finishes late.
            synchronized (model) {
                model.navigate(older);
                Thread.sleep(200);
                model.navigate(folder);
            }
            LocalFileBrowserModel.Snapshot listing = settled();
            // The second navigation's listing carries generation 2.
            assertEquals(2L, listing.generation());
            assertEquals(folder, listing.directory());
            assertEquals(List.of("older"), listing.entries().stream().map(LocalFileBrowserModel.Entry::name).toList());
            // The older navigation's listing, released when the monitor was let go, is never
            // published.
            assertNull(published.poll(300, TimeUnit.MILLISECONDS));
            assertEquals(listing, model.snapshot());
        }
    }
}
