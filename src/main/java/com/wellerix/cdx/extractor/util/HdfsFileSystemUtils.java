/*
 * Copies files and directory trees from a Hadoop file system to local disk, and lists or deletes
 * remote files. The public methods that take a HadoopConfiguration and a super user build a
 * UserGroupInformation with ExtractorUtil.makeUgi. Inside doAs they open a FileSystem through
 * makeFileSystem, do the work with the FileSystem-taking overloads, and close the FileSystem
 * quietly in a finally block. The size-checked variants compare each listed entry's length with
 * maxAllowedFileSize, where zero or less turns the check off, and skip the download on any breach.
 * Failures from the remote work surface as RuntimeException wrapping the cause.
 */
package com.wellerix.cdx.extractor.util;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides utilities to download files from HDFS.
 */
public class HdfsFileSystemUtils {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsFileSystemUtils.class);

  /**
   * Either returns TRUE or throws RuntimeException, so callers never get FALSE from it. Any
   * existing local file is deleted first, then the whole remote stream is copied to localPath.
   */
  public static Boolean loadFileLocally(FileSystem fs, String remoteFsPath, String localPath) {
    File localFile = new File(localPath);
    if (localFile.exists()) {
      localFile.delete();
    }

    // Declared outside the try so the finally block can close whatever was opened; closeQuietly
    // ignores null when fs.open or FileOutputStream failed.
    FSDataInputStream in = null;
    FileOutputStream out = null;
    try {
      in = fs.open(remoteFsPath);
      out = new FileOutputStream(localPath);
      IOUtils.copy(in.getInputStream(), out);
      LOG.debug("Successfully downloaded {} to {}", remoteFsPath, localPath);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
    }
    return Boolean.TRUE;
  }

  /**
   * Loads remote HDFS file to a local path.
   */
  public static boolean loadFileLocally(
          final HadoopConfiguration hadoopConf,
          final String hdfsPath,
          final String localPath,
          final String hdfsSuperUser,
          final long maxAllowedFileSize) {

    // Returns false without touching localPath when the size check finds an entry over the limit;
    // otherwise it downloads the file and returns true.
    LOG.debug("Downloading {} to {}", hdfsPath, localPath);
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    // The doAs action below runs under this identity, so the FileSystem it opens acts as
    // hdfsSuperUser.
    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
        @Override
        public Boolean run() throws Exception {
          FileSystem fs = null;
          try {
            fs = makeFileSystem(factory, hadoopConf, hdfsPath);
            // With a limit of 100 and a listed length of 150 the method returns false at this
            // point; with a limit of 0 the check is skipped and the file is always fetched.
            if (violatesFileSizeConstraints(fs, maxAllowedFileSize, hdfsPath)) {
              return false;
            } else {
              return loadFileLocally(fs, hdfsPath, localPath);
            }
          } finally {
            // Closes the FileSystem even on the early false return or when the download throws.
            IOUtils.closeQuietly(fs);
          }
        }
      });
    } catch(Exception e) {
      // Exceptions from inside the action, including the RuntimeException from the download, reach
      // here and are logged with the path before being wrapped again.
      LOG.debug("Error enocuntered for file {}", hdfsPath, e);
      throw new RuntimeException(e);
    }

  }

  /**
   * Works one level only: every entry returned by listStatus is passed to loadFileLocally and
   * written as localDir/name. For localDir "/tmp/out" and an entry named "a.json" the target is
   * "/tmp/out/a.json". Nothing is size-checked and the local directory is not created here.
   */
  public static void loadDirLocally(FileSystem fs, String remoteFsDir, String localDir) {
    // Lets the entry name be appended directly; a value such as "/tmp/out/" is kept as it is.
    String localDirPrefix = localDir.endsWith("/") ? localDir : localDir + "/";
    try {
      FileStatus allFiles[] = fs.listStatus(remoteFsDir);
      LOG.debug("Downloading {} files from {}", allFiles.length, remoteFsDir);
      for (FileStatus fStatus : allFiles) {
        loadFileLocally(fs, fStatus.getPath().toString(), localDirPrefix + fStatus.getPath().getName());
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Helper class to store the file system paths.
   */
  static class SrcTgtPair {
    /**
     * Remote directory to list, and the local directory its entries go to.
     */
    String src;
    String tgt;

    public SrcTgtPair(String src, String tgt) {
      this.src = src;
      this.tgt = tgt;
    }
  }

  /**
   * Loads the entire content of the source remote directory to the local
   * target.
   */
  public static void loadDirRecursivelyLocally(FileSystem fs, String remoteFsDir, String localDir) {
    // Breadth-first walk: a FIFO queue of remote/local directory pairs starts with the root pair.
    // For each polled directory, subdirectories are created locally and queued, and plain files
    // are downloaded at once. Only child directories are created, so the top local directory is
    // expected to exist. No size check is applied.
    Queue<SrcTgtPair> dirQueue = new LinkedList<>();
    dirQueue.add(new SrcTgtPair(remoteFsDir, localDir));
    try {
      while (!dirQueue.isEmpty()) {
        SrcTgtPair currentDirPair = dirQueue.poll();
        String currentRemoteDirString = currentDirPair.src;
        String currentlocalDirString = currentDirPair.tgt;

        // Lets file names be appended directly, so "/tmp/out" plus a file "a" gives "/tmp/out/a".
        currentlocalDirString = currentlocalDirString.endsWith(File.separator) ?
                currentlocalDirString : currentlocalDirString + File.separator;

        FileStatus allFiles[] = fs.listStatus(currentRemoteDirString);
        LOG.debug("Downloading {} files from {}", allFiles.length, currentRemoteDirString);

        // Walk all the files in the current directory.
        for (FileStatus fStatus : allFiles) {
          if (fStatus.isDir()) {
            String childDirName = fStatus.getPath().getName();
            File localChildDirFile = new File(currentlocalDirString, childDirName);
            if (!localChildDirFile.exists()) {
              // A failed mkdirs is only logged; the walk carries on and the child pair is still
              // queued.
              if (!localChildDirFile.mkdirs()) {
                LOG.error("Error encountered in creating the local direectory {}", localChildDirFile.toString());
              }
            }
            // Both child paths are joined with File.separator, the local platform separator. The
            // pair is queued, so the child is handled after every directory already waiting in the
            // queue.
            dirQueue.add(new SrcTgtPair(currentRemoteDirString + File.separator + childDirName,
                                        currentlocalDirString + File.separator + childDirName));
          } else {
            // A download failure throws out of the loop, so later files and queued directories are
            // not processed.
            loadFileLocally(fs, fStatus.getPath().toString(), currentlocalDirString + fStatus.getPath().getName());
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns true if the current file system path violates the size constraint.
   */
  private static boolean violatesFileSizeConstraints(final FileSystem fs,
                                                     final long maxAllowedFileSize,
                                                     final String hdfsPath)
          throws IOException {
    // Lists hdfsPath and reports a breach if any listed entry is longer than the limit; with a
    // limit of zero or less nothing is listed. A null or empty listing only logs a warning and
    // counts as no breach, so the download then goes ahead.
    boolean hasFileSizeViolations = false;

    if (maxAllowedFileSize > 0) {
      FileStatus[] fileStatuses = fs.listStatus(hdfsPath);
      if (fileStatuses == null || fileStatuses.length == 0) {
        LOG.warn("Could not fetch the file information for {} to enforce the file size.", hdfsPath);
      } else {
        LOG.debug("Checking file size constraints: max requirement.", maxAllowedFileSize);
        // anyMatch stops at the first oversized entry, so only that one is logged; with a limit of
        // 100 and lengths 50, 150, 300 it returns true after checking 150.
        hasFileSizeViolations = Arrays.stream(fileStatuses)
                .anyMatch(fileStatus -> violatesFileSizeConstraints(fileStatus, maxAllowedFileSize));
      }
    } else {
      LOG.debug("No file size constraints specified.");
    }

    return hasFileSizeViolations;
  }

  private static boolean violatesFileSizeConstraints(final FileStatus fileStatus,
                                                     final long maxAllowedFileSize) {
    // The comparison is strict: with a limit of 1024, a 1024-byte file passes and a 1025-byte file
    // is a breach. A limit of zero or less never reports one.
    if (maxAllowedFileSize > 0 && fileStatus.getLen() > maxAllowedFileSize) {
      String msg = String.format("File %s has size %d that is larger than allowed limit %d.",
              fileStatus.getPath().toString(), fileStatus.getLen(), maxAllowedFileSize);
      LOG.warn(msg);
      return true;
    }
    return false;
  }

  /**
   * All or nothing: a first pass checks every top-level entry of remoteFsDir, and the files are
   * downloaded in a second pass only if none breached the limit. Returns true when the download
   * ran and false when it was skipped.
   */
  public static boolean loadDirLocally(
          final HadoopConfiguration hadoopConf,
          final String remoteFsDir,
          final String localDir,
          final String hdfsSuperUser,
          final long maxAllowedFileSize) {
    // Fails with IllegalArgumentException before any remote work and outside the try, so this
    // failure is not wrapped.
    Preconditions.checkArgument(new File(localDir).isDirectory());

    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
        @Override
        public Boolean run() throws Exception {
          FileSystem fs = null;
          Boolean hasFileSizeConstraintViolations = Boolean.FALSE;
          try {
            fs = makeFileSystem(factory, hadoopConf, remoteFsDir);
            // Walk the entire remote directory to check size constraints.
            String localDirPrefix = localDir.endsWith("/") ? localDir : localDir + "/";
            FileStatus allFiles[] = fs.listStatus(remoteFsDir);
            LOG.debug("Downloading {} files from {}", allFiles.length, remoteFsDir);
            // No early exit, so every oversized entry gets its own log lines.
            for (FileStatus fStatus : allFiles) {
              if (violatesFileSizeConstraints(fStatus, maxAllowedFileSize)) {
                LOG.debug("File {} is too large. Will not fetch the file.", fStatus.getPath());
                hasFileSizeConstraintViolations = Boolean.TRUE;
              }
            }
            if (!hasFileSizeConstraintViolations) {
              for (FileStatus fStatus : allFiles) {
                loadFileLocally(fs, fStatus.getPath().toString(), localDirPrefix + fStatus.getPath().getName());
              }
            }
          } finally {
            IOUtils.closeQuietly(fs);
          }
          return !hasFileSizeConstraintViolations;
        }
      });
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs as hdfsSuperUser and returns the full path string of each entry fs.listStatus reports for
   * dirToSearch with filenameFilter, which is passed through as given. Subdirectories are not
   * searched.
   */
  public static List<String> getMatchingFiles(final HadoopConfiguration hadoopConf,
                                              final String dirToSearch,
                                              final String filenameFilter,
                                              final String hdfsSuperUser) {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      return ugi.doAs(new PrivilegedExceptionAction<List<String>>() {
        @Override
        public List<String> run() throws Exception {
          List<String> ret = Lists.newArrayList();
          FileSystem fs = null;
          try {
            fs = makeFileSystem(factory, hadoopConf, dirToSearch);
            for (FileStatus status :fs.listStatus(dirToSearch, filenameFilter)) {
              ret.add(status.getPath().toString());
            }
          } catch (Exception e) {
            // Wrapped here and again by the outer catch, so callers see a RuntimeException whose
            // cause is another RuntimeException.
            throw new RuntimeException(e);
          } finally {
            IOUtils.closeQuietly(fs);
          }
          return ret;
        }
      });
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Runs as hdfsSuperUser and returns the result of fs.delete unchanged; failures become
   * RuntimeException.
   */
  public static Boolean deleteFile(final HadoopConfiguration hadoopConf,
                               final String filename,
                               final String hdfsSuperUser) {
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      return ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
        @Override
        public Boolean run() throws Exception {
          FileSystem fs = null;
          try {
            fs = makeFileSystem(factory, hadoopConf, filename);
            return fs.delete(filename, false);
          } catch (Exception e) {
            throw new RuntimeException(e);
          } finally {
            IOUtils.closeQuietly(fs);
          }
        }
      });
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Paths starting with "/" use the file system named by the configuration. Any other path is
   * turned into a URI first, so the file system is chosen from that path, for example one carrying
   * its own scheme and authority. The caller owns the returned FileSystem and must close it; each
   * caller in this class does so in a finally block.
   */
  public static FileSystem makeFileSystem(final CdhHadoopObjectFactory factory,
                                          final HadoopConfiguration hadoopConf,
                                          final String path)
          throws IOException, URISyntaxException {
    return (path.startsWith("/")) ?
            factory.getFileSystem(hadoopConf.asStringMap()) :
            factory.getFileSystem(factory.getPath(path).toUri(), hadoopConf.asStringMap());
  }

  /**
   * Loads the remote directory contents recursively into the local directory.
   */
  public static void loadDirRecursivelyLocally(
          final HadoopConfiguration hadoopConf,
          final String remoteFsDir,
          final String localDir,
          final String hdfsSuperUser) {
    // Runs the FileSystem-based recursive copy as hdfsSuperUser, opening the FileSystem from
    // remoteFsDir and closing it afterwards; nothing is size-checked and no result is returned.
    final CdhHadoopObjectFactory factory = CdhContext.getCurrentContext().getHadoopFactory();

    UserGroupInformation ugi = ExtractorUtil.makeUgi(factory, hadoopConf, hdfsSuperUser);
    try {
      ugi.doAs(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws Exception {
          FileSystem fs = null;
          try {
            fs = makeFileSystem(factory, hadoopConf, remoteFsDir);
            HdfsFileSystemUtils.loadDirRecursivelyLocally(fs, remoteFsDir, localDir);
          } finally {
            IOUtils.closeQuietly(fs);
          }
          return null;
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
