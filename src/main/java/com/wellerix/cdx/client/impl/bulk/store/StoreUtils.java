/*
 * Sorts completed data files into ones ready for processing and ones to set aside, and prunes what
 * was set aside. Validation puts each file through a zero-size check and then an age check against
 * the lookback limit. A file failing either check is left out of the result, and may be moved
 * under the discard root into a subdirectory named after its original parent directory. The
 * deletion pass later walks those subdirectories and removes entries older than the retention
 * period, but only when it is called during the 23rd clock hour.
 */
package com.wellerix.cdx.client.impl.bulk.store;

import com.wellerix.cdx.client.ExporterConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreUtils {
  private static final Logger LOG =
      LoggerFactory.getLogger(StoreUtils.class);
  /**
   * 3,600,000 ms; an empty file modified within this window is skipped but left in place instead
   * of being discarded.
   */
  private static final long ONEHOUR = TimeUnit.HOURS.toMillis(1);

  /**
   * Compared with Joda's clockhourOfDay, which runs 1 to 24, so 23 matches times from 23:00 to
   * 23:59.
   */
  public static final int TWENTY_THIRD_HOUR_OF_THE_DAY = 23;

  /**
   * Returns the files that are valid for processing.
   * A zero sized file modified in the last hour is skipped for now; a zero sized file not
   * modified in the last hour is moved to the discard directory.
   * Files older than the max lookback period are also moved to the discard directory.
   */
  public static Set<File> getValidFilesAndDiscardInvalidFile(Set<File> completedFiles,
      Instant now, long maxLookbackPeriod, File discardDirRoot) {
    // Filtering has side effects: files failing validation may be moved on disk while the stream
    // runs. The returned set is a new set holding only the files that passed, and the input set is
    // not modified.
    return completedFiles.stream().filter(
        file -> validateFile(file, now, maxLookbackPeriod, discardDirRoot))
        .collect(Collectors.toSet());
  }

  private static boolean validateFile(File file, Instant now, long maxLookBackTime, File discarDirRoot) {
    // The && short-circuits, so an empty file never reaches the age check; an empty file older
    // than the cutoff is discarded by the size check alone.
    return checkAndDiscardIfZeroSizedFile(file, now, discarDirRoot) &&
        checkTheFileAgeWithMaxLookBackTime(file, now, maxLookBackTime, discarDirRoot);
  }

  private static boolean checkTheFileAgeWithMaxLookBackTime(File file, Instant now,
      long maxLookBackTime, File discardDirRoot) {
    // -1 means no max lookback limit is applied
    if (maxLookBackTime == ExporterConfig.DEFAULT_MAX_LOOK_BACK) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("DEFAULT_MAX_LOOK_BACK is in affect for max lookback time.");
      }
      return true;
    }

    // Example: now at 10:00 with a lookback of 7,200,000 ms gives a cutoff of 08:00. A file last
    // modified at 07:59 is discarded, while one modified exactly at 08:00 is kept because the
    // comparison is strict.
    Instant cutoffTime = now.minus(maxLookBackTime);
    boolean fileNeedsDiscarding = file.lastModified() < cutoffTime.getMillis();

    if (fileNeedsDiscarding) {
      LOG.warn("Ignoring the file file {} as it is older than the cutoff time {}.", file,
          cutoffTime.toString());
      // The file is dropped from the result even if the move fails and it stays on disk.
      discardFile(file, discardDirRoot);
      return false;
    }

    return true;
  }


  private static boolean checkAndDiscardIfZeroSizedFile(File file, Instant now, File discardDirRoot) {
    // Both zero-size branches reject the file and differ only in whether it is moved; a recent
    // empty file stays where it is and is checked again on a later call.
    if (file.length() == 0) {
      if (isModifiedInLast1Hour(file, now)) {
        LOG.warn("The file {} is zero sized and is modified in last one hour. Skipping this file " +
            "for now.", file.toString());
        return false;
      } else {
        discardFile(file, discardDirRoot);
        return false;
      }
    }
    return true;
  }

  private static boolean isModifiedInLast1Hour(File file, Instant now) {
    // Strict comparison: a file modified exactly one hour before now does not count as recent, so
    // it gets discarded.
    return (file.lastModified() > now.minus(ONEHOUR).getMillis());
  }

  private static void discardFile(File file, File discardDirRoot) {
    // Example: /work/s1/a.json with root /discard goes to /discard/s1/a.json, so files from
    // different parents that share a directory name land in one directory.
    File discardDir = new File(discardDirRoot, file.getParentFile().getName());
    LOG.warn("The file {} is zero sized and is not modified in last 1 hour. The file will be" +
        " moved to discarded directory {}.", file.toString(), discardDir.toString());
    if (!discardDir.exists()) {
      // A failed mkdirs is only logged; the move below is still attempted.
      if (discardDir.mkdirs()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Created the discard directory {}", discardDir.toString());
        }
      } else {
        LOG.error("Error encountered in creating the discard directory {}",
            discardDir.toString());
      }
    }

    File discardFile = new File(discardDir, file.getName());

    try {
      // With ATOMIC_MOVE, Files.move throws AtomicMoveNotSupportedException, an IOException, when
      // the move cannot be atomic, for example across file stores. Any IOException is logged and
      // the file stays in its original place.
      Files.move(file.toPath(), discardFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
      LOG.debug("The file {} moved to discarded directory {}.", file.toString(), discardDir
          .toString());
    } catch (IOException e) {
      LOG.error("Error encountered in moving the file {} to {}. Will continue with rest of the " +
          "files.", file.toString(), discardDir);
    }
  }

  public static void deleteDiscardedFilesExceedingMaxRetentionPeriod(long maxRetentionPeriodForDiscardedFiles,
      File discardDirRoot, FilenameFilter filenameFilter) {
    // A retention period of zero or less turns deletion off entirely.
    if (maxRetentionPeriodForDiscardedFiles > 0) {
      Instant now = Instant.now();
      // Instant.toDateTime uses the default time zone, so the pass runs only for calls made in the
      // local 23:00 to 23:59 hour; calls at any other hour do nothing.
      if (now.toDateTime().get(DateTimeFieldType.clockhourOfDay()) ==
          TWENTY_THIRD_HOUR_OF_THE_DAY) {
        try {
          LOG.debug("Will try to delete older objects that are discarded observing retentionPeriod " +
                  "{} from directory {}.", maxRetentionPeriodForDiscardedFiles,
              discardDirRoot.toString());
          if (discardDirRoot.exists()) {
            // discardFile puts each file into a subdirectory named after its parent, so the entries
            // of those subdirectories that pass the filter are considered. listFiles returns null
            // on an I/O error.
            File[] subDirs = discardDirRoot.listFiles(File::isDirectory);
            // Subdirectories whose listing returns null are dropped, and only one level below the
            // root is read; a null subDirs leads to the no-files branch.
            File[] discardedFiles = subDirs == null ? null : Arrays.stream(subDirs)
                .map(dir -> dir.listFiles(filenameFilter)).filter(Objects::nonNull)
                .flatMap(Arrays::stream).toArray(File[]::new);
            if (discardedFiles != null && discardedFiles.length != 0) {
              // Example: a retention of 604,800,000 ms (seven days) deletes files last modified
              // more than seven days before now; isBefore is strict, so a file exactly at the
              // cutoff stays.
              Instant cutoffTime = now.minus(maxRetentionPeriodForDiscardedFiles);
              LOG.info("Deleting the files older than {}.", cutoffTime.toString());
              LOG.info("There are {} possible files for deletion from discard directory {}.",
                  discardedFiles.length, discardDirRoot.toString());
              int numberOfFilesDeleted = 0;
              int numberOfFilesWithfailedDeletions = 0;

              for (File discardedFile : discardedFiles) {
                Instant fileLastModified = new Instant(discardedFile.lastModified());
                if (fileLastModified.isBefore(cutoffTime)) {
                  // A failed delete is counted and logged, and the loop goes on with the next
                  // file.
                  if (discardedFile.delete()) {
                    ++numberOfFilesDeleted;
                    LOG.debug("Deleted the discarded file with modification time of {}",
                        fileLastModified.toString());
                  } else {
                    ++numberOfFilesWithfailedDeletions;
                    LOG.warn("Could not delete the discarded file {} with modification time of {}",
                        discardedFile.toString(), fileLastModified.toString());
                  }
                }
              }

              String msg = String.format("End result of attempted deletions of files on directory " +
                      "%s with file retention period %s. Success %d, Failed; %d",
                  discardDirRoot.toString(), maxRetentionPeriodForDiscardedFiles,
                  numberOfFilesDeleted, numberOfFilesWithfailedDeletions);
              LOG.info(msg);
            } else {
              LOG.debug("There are no files from discard directory.");
            }
          } else {
            LOG.debug("There is no discard root directory {}.", discardDirRoot.toString());
          }
        } catch (Throwable t) {
          // Catching Throwable means this method never throws; an error only ends the rest of the
          // current pass.
          LOG.error("Error encountered in deleting the discarded files. Ignoring the error.", t);
        }
      } else {
        LOG.trace("Skipping deletion in this attempt for {}.", discardDirRoot.toString());
      }
    } else {
      LOG.trace("Skipping discard file deletion as no retention period configured for discard files.");
    }
  }
}
