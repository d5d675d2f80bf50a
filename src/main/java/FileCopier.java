/*
 * Copies files and directory trees between FileSystem instances and mirrors one tree into another.
 * copy resolves links and sends each request to a file system's own copy, to copyDirectory or to
 * copyFile. copyDirectory walks a tree and hands each file to copyFile. copyFile retries
 * transferFile after failures that left resume state, and transferFile streams the bytes through
 * the instance's buffer while it reports progress and speed. transferFile's finally block records
 * resumeState and resumable, which copyFile and the next transferFile call read, so the buffer and
 * resume fields carry state across those calls. sync walks the source breadth-first, copies files
 * whose stored timestamp differs or that are missing on the target, and can delete target orphans.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class FileCopier {

    /**
     * Shared by every instance; each debug and trace message is built only after its level check,
     * so disabled levels cost no string concatenation.
     */
    private static final Logger log = Logger.getLogger(FileCopier.class);

    /**
     * Size in bytes of each read and write chunk, used both for the copy buffer in copyFile and
     * for the local buffer in downloadBytes.
     */
    public final int bufferSize = 16384;

    /**
     * Allocated at the start of copyFile and set back to null in its finally block, so
     * transferFile, which reads into it, only works while a copyFile call is running.
     */
    private byte[] buffer = null;

    /**
     * Two-entry fingerprint of the last incomplete copy, as built by computeResumeState: a hash of
     * both endpoints and the source's modification time. Non-null only after a partial transfer on
     * file systems that support resume.
     */
    private long[] resumeState = null;

    private int bytesCopied = 0;

    /**
     * Set in transferFile's finally block; copyFile reads it after a CopyException to decide
     * between retrying and rethrowing.
     */
    private boolean resumable = false;

    /**
     * A source that is a file, or a link to one, may only go into a directory target; a source
     * directory also needs a directory target, and any other pairing ends in CopyException. Links
     * on either side are checked for dead targets and resolved before the same-item test, so
     * copying a link onto the item it points to is also refused.
     */
    public final void copy(FileItem source, FileItem target, CopyOptions options, boolean singleCall, String suffix, CopyListener listener, ProgressMonitor monitor) throws CopyException {
        if (source == null) {
            throw new RuntimeException("Null source");
        }
        if (target == null) {
            throw new RuntimeException("Null dest");
        }
        if (log.isTraceEnabled()) {
            log.trace("copy smart");
        }
        boolean sourceWasLink = false;
        if (source.isLink()) {
            sourceWasLink = true;
            checkLink(source);
        }
        boolean targetWasLink = false;
        if (target.isLink()) {
            targetWasLink = true;
            checkLink(target);
        }
        FileItem sourceResolved = sourceWasLink ? source.getLinkTarget() : source;
        FileItem targetResolved = targetWasLink ? target.getLinkTarget() : target;
        // Compares the resolved items, so a link and its target count as the same item.
        if (sourceResolved.isSameAs(targetResolved)) {
            throw new CopyException(Messages.getInstance().getString(192), "Source and target match!: " + sourceResolved.toString());
        }
        // File branch: the source is neither a directory nor a link to one.
        if (!source.isDirectory() && !(sourceWasLink && source.getLinkTarget().isDirectory())) {
            if (target.isDirectory() || (targetWasLink && target.getLinkTarget().isDirectory())) {
                // An uninitialized target is let through because its writable flag has not been
                // loaded yet; only a loaded, non-writable target is refused.
                if (!targetResolved.isInitialized() || targetResolved.isWritable()) {
                    // The overwrite prompt here covers only the file system's internal copy;
                    // copyFile asks its own question later in transferFile.
                    if (source.getFileSystem() == target.getFileSystem() && source.getFileSystem().supportsInternalCopy()) {
                        if (options.confirmOverwrite()) {
                            // Builds the would-be destination item inside the resolved target so
                            // its existence can be probed before the internal copy runs.
                            FileItem dest = target.getFileSystem().createItem(targetResolved, source.getName());
                            dest.setPermissions(sourceResolved.getPermissions());
                            if (target.getFileSystem().loadAttributesIfExists(dest, monitor)) {
                                if (!dest.isInitialized()) {
                                    dest.getFileSystem().loadAttributes(dest, monitor);
                                }
                                // Answering Yes deletes the existing item first so the internal
                                // copy writes into a free name; No aborts the whole copy with a
                                // CopyException.
                                String answer = monitor.askChoice(Messages.getInstance().getString(167), source.getName() + " exists.  Overwrite?", new String[]{"Yes", "No"}, -1);
                                if (answer.equals("Yes")) {
                                    dest.getFileSystem().delete(dest, null, monitor);
                                } else if (answer.equals("No")) {
                                    throw new CopyException(Messages.getInstance().getString(230));
                                }
                            }
                        }
                        source.getFileSystem().copy(source, target, monitor);
                    } else {
                        copyFile(source, target, options, singleCall, suffix, listener, monitor);
                    }
                } else {
                    throw new CopyException(Messages.getInstance().getString(197), " " + targetResolved.getName());
                }
            } else {
                log.warn("cannot copy file to file " + source.toString() + " " + target.toString());
                throw new CopyException(Messages.getInstance().getString(175));
            }
        } else if (target.isDirectory() || (targetWasLink && target.getLinkTarget().isDirectory())) {
            if (!targetResolved.isInitialized() || targetResolved.isWritable()) {
                if (source.getFileSystem() == target.getFileSystem() && source.getFileSystem().supportsInternalCopy()) {
                    if (options.confirmOverwrite()) {
                        FileItem dest = target.getFileSystem().createItem(targetResolved, source.getName());
                        dest.setPermissions(sourceResolved.getPermissions());
                        if (target.getFileSystem().loadAttributesIfExists(dest, monitor)) {
                            if (!dest.isInitialized()) {
                                dest.getFileSystem().loadAttributes(dest, monitor);
                            }
                            // For a directory, a Yes answer deletes nothing: the existing
                            // directory stays and the copy merges into it, overwriting files of
                            // the same name.
                            String answer = monitor.askChoice(Messages.getInstance().getString(167), source.getName() + " exists.  Overwrite any matching files?", new String[]{"Yes", "No"}, -1);
                            if (answer.equals("Yes")) {
                            } else if (answer.equals("No")) {
                                throw new CopyException(Messages.getInstance().getString(230));
                            }
                        }
                    }
                    source.getFileSystem().copy(source, target, monitor);
                } else {
                    // Copies across file systems, or within one that has no internal copy, file by
                    // file.
                    copyDirectory(source, target, options, listener, monitor);
                }
            } else {
                throw new CopyException(Messages.getInstance().getString(197), " " + targetResolved.getName());
            }
        } else {
            log.warn("cannot copy dir to file " + source.toString() + " " + target.toString());
            throw new CopyException(Messages.getInstance().getString(175));
        }
    }

    /**
     * Static switch that affects whatever AppContext.transferControl governs; when no controller
     * is set it does nothing.
     */
    public static final void pause() {
        if (AppContext.transferControl != null) {
            AppContext.transferControl.pause();
        }
    }

    /**
     * Counterpart to pause; it likewise does nothing when no controller is set.
     */
    public static final void resume() {
        if (AppContext.transferControl != null) {
            AppContext.transferControl.resume();
        }
    }

    /**
     * A link whose target is null is treated as dead, so callers can rely on getLinkTarget being
     * non-null after this returns.
     */
    private final void checkLink(FileItem link) throws CopyException {
        if (link.getLinkTarget() == null) {
            throw new CopyException(Messages.getInstance().getString(174), "Dead link: " + link.toString());
        }
    }

    /**
     * Walks the tree depth-first with two stacks that stay the same length: each popped source is
     * paired with the target parent it must be created under. The root is created too, so copying
     * a directory named dir into target /b yields /b/dir.
     */
    private final void copyDirectory(FileItem source, FileItem target, CopyOptions options, CopyListener listener, ProgressMonitor monitor) throws CopyException {
        if (source == null) {
            throw new RuntimeException("Null source");
        }
        if (target == null) {
            throw new RuntimeException("Null dest");
        }
        FileSystem fsFrom = source.getFileSystem();
        FileSystem fsTo = target.getFileSystem();
        // Same rule as in copy: the internal copy is used only when both ends share one file
        // system object that supports it.
        boolean doLocalCopy = fsFrom == fsTo && fsFrom.supportsInternalCopy();
        Stack sourceStack = new Stack();
        Stack targetStack = new Stack();
        sourceStack.push(source);
        targetStack.push(target);
        FileItem[] toCopy = null;
        while (sourceStack.size() > 0) {
            monitor.checkCancelled();
            // Cancellation and pause are checked once per directory here; copyFile checks them
            // again per chunk.
            monitor.checkPaused();
            FileItem currentSource = (FileItem) sourceStack.pop();
            // The directory is created from the link itself before links are resolved, so a link
            // keeps its own name on the target side.
            FileItem currentTarget = fsTo.createDirectory((FileItem) targetStack.pop(), currentSource.getName(), monitor);
            // After resolving, the listing below reads the linked directory's contents instead of
            // the link.
            if (currentSource.isLink()) {
                checkLink(currentSource);
                currentSource = currentSource.getLinkTarget();
            }
            if (currentTarget.isLink()) {
                checkLink(currentTarget);
                currentTarget = currentTarget.getLinkTarget();
            }
            toCopy = fsFrom.list(currentSource, true, monitor);
            for (int j = 0; j < toCopy.length; j++) {
                if (toCopy[j].isDirectory()) {
                    sourceStack.push(toCopy[j]);
                    // The child's parent on the target side is the directory just created, which
                    // is pushed so the next pop creates the child inside it.
                    targetStack.push(currentTarget);
                } else if (toCopy[j].isFile()) {
                    if (doLocalCopy) {
                        fsFrom.copy(toCopy[j], currentTarget, monitor);
                    } else {
                        // singleCall is true and suffix null, so an overwrite prompt in
                        // transferFile offers Yes All and the file keeps its own name.
                        copyFile(toCopy[j], currentTarget, options, true, null, listener, monitor);
                    }
                } else if (toCopy[j].isLink()) {
                    checkLink(toCopy[j]);
                    if (toCopy[j].getLinkTarget().isDirectory()) {
                        sourceStack.push(toCopy[j]);
                        targetStack.push(currentTarget);
                    } else if (toCopy[j].getLinkTarget().isFile()) {
                        if (doLocalCopy) {
                            fsFrom.copy(toCopy[j], currentTarget, monitor);
                        } else {
                            copyFile(toCopy[j], currentTarget, options, true, null, listener, monitor);
                        }
                    } else {
                        // Passing false as the last argument marks these errors so they are not
                        // flagged for retry.
                        throw new CopyException(Messages.getInstance().getString(192), "Unexpected file type: " + toCopy[j].getLinkTarget().toString(), false);
                    }
                } else {
                    throw new CopyException(Messages.getInstance().getString(192), "Unknown file type: " + toCopy[j].toString(), false);
                }
            }
        }
    }

    /**
     * Retry loop around transferFile: after a CopyException both file systems are disconnected,
     * and if the failed attempt left resumable set, the loop waits one second, reconnects and
     * tries again. The counter is tested after it is incremented, so the 51st failure throws,
     * allowing at most 51 transfer attempts.
     */
    private void copyFile(FileItem source, FileItem target, CopyOptions options, boolean singleCall, String suffix, CopyListener listener, ProgressMonitor monitor) throws CopyException {
        // A fresh buffer per call; transferFile reads into this field and it is released in the
        // finally block below.
        this.buffer = new byte[bufferSize];
        FileItem dest = null;
        if (log.isDebugEnabled()) {
            log.debug("copy " + source.toString());
        }
        int copyRetries = 0;
        this.bytesCopied = 0;
        try {
            while (true) {
                monitor.checkCancelled();
                monitor.checkPaused();
                // The one-second pause only runs before retries, never before the first attempt.
                if (copyRetries > 0) {
                    monitor.setMessage("Copy failed. Trying to resume ..");
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                }
                monitor.checkCancelled();
                monitor.checkPaused();
                try {
                    // Reconnects after the disconnects in the catch block below; on the first
                    // attempt this only connects if the file systems are not already connected.
                    if (!source.getFileSystem().isConnected()) {
                        source.getFileSystem().connect(monitor);
                    }
                    if (!target.getFileSystem().isConnected()) {
                        target.getFileSystem().connect(monitor);
                    }
                    dest = transferFile(source, target, options, singleCall, suffix, listener, monitor);
                    // Leaves the retry loop only after a complete transfer, so dest is non-null
                    // when the check below runs.
                    break;
                } catch (CopyException e2) {
                    e2.printStackTrace();
                    source.getFileSystem().disconnect();
                    target.getFileSystem().disconnect();
                    // resumable was set by the failed transferFile call's finally block; a failure
                    // that left no usable partial file ends the copy at once.
                    if (this.resumable) {
                        copyRetries++;
                        if (copyRetries > 50) {
                            throw new CopyException(Messages.getInstance().getString(192), "Max retry count reached.", e2);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("trying to resume #" + copyRetries + " " + source.toString(), e2);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("not resumable: " + source.toString(), e2);
                        }
                        throw e2;
                    }
                }
            }
            // When this option is on, every finished copy is read back from both sides and
            // compared before copyFile returns.
            if (AppContext.isOptionEnabled("_69")) {
                verifyChecksums(source, dest, monitor);
            }
        } finally {
            // Releases the buffer whether the copy succeeded, gave up after retries, or was
            // cancelled.
            this.buffer = null;
        }
    }

    /**
     * Streams one file from source into the directory target, resuming from the existing partial
     * file when resumeState matches this source and target pair. The catch blocks close both
     * streams and rethrow a CopyException, and the finally block decides whether a later call may
     * resume.
     */
    private final FileItem transferFile(FileItem source, FileItem target, CopyOptions options, boolean singleCall, String suffix, CopyListener listener, ProgressMonitor monitor) throws CopyException {
        if (source == null) {
            throw new RuntimeException("Null source");
        }
        if (source.isLink()) {
            checkLink(source);
        }
        if (target.isLink()) {
            checkLink(target);
        }
        if (target == null) {
            throw new RuntimeException("Null target");
        }
        // The target check passes unless the target is a link whose target is not a directory.
        if (source.isDirectory() || (source.isLink() && source.getLinkTarget().isDirectory())) {
            throw new RuntimeException("Source has to be file");
        } else if (target.isDirectory() || !target.isLink() || target.getLinkTarget().isDirectory()) {
            if (log.isDebugEnabled()) {
                log.debug("copying " + source.getName() + " to " + target.getName() + source.getName() + (suffix != null ? suffix : ""));
            }
            // Attributes must be loaded here: computeResumeState below throws for an uninitialized
            // source, and size and permissions come from these attributes.
            if (!source.isInitialized()) {
                source.getFileSystem().loadAttributes(source, monitor);
            }
            // The destination name is the source name plus the optional suffix, for example
            // data.bin with suffix .part gives data.bin.part.
            FileItem destFile = target.getFileSystem().createItem(target, source.getName() + (suffix != null ? suffix : ""));
            // For a link, the destination takes the permissions of the linked file, not of the
            // link.
            if (source.isLink()) {
                destFile.setPermissions(source.getLinkTarget().getPermissions());
            } else {
                destFile.setPermissions(source.getPermissions());
            }
            FileSystem fsFrom = source.getFileSystem();
            FileSystem fsTo = target.getFileSystem();
            boolean isResuming = false;
            // Resume is tried in two steps: first the endpoint hash must match the stored one,
            // then attributes are reloaded so the modification time is current, and only a
            // matching time marks the copy as resuming. A source changed since the failure
            // therefore starts over from byte 0.
            if (this.resumeState != null && supportsResume(fsFrom, fsTo) && computeResumeState(source, target)[0] == this.resumeState[0]) {
                fsFrom.loadAttributes(source, monitor);
                if (computeResumeState(source, target)[1] == this.resumeState[1]) {
                    if (log.isDebugEnabled()) {
                        log.debug("incomplete previous copy detected: " + source.toString());
                    }
                    isResuming = true;
                }
            }
            if (isResuming) {
                monitor.setMessage("Pausing a moment before resuming previously failed copy of: " + source.getName());
                try {
                    Thread.sleep(2000L);
                } catch (Throwable th) {
                }
                monitor.setMessage("Done.");
            }
            // When resuming, the existing partial file's size becomes the offset below, so its
            // attributes must be loaded.
            boolean exists = fsTo.loadAttributesIfExists(destFile, monitor);
            if (exists) {
                fsTo.loadAttributes(destFile, monitor);
            }
            // No question is asked while resuming, since the existing file is this copy's own
            // partial output.
            if (options.confirmOverwrite() && !isResuming && exists) {
                if (destFile.isDirectory() || (destFile.isLink() && destFile.getLinkTarget().isDirectory())) {
                    throw new CopyException(Messages.getInstance().getString(192), "Cannot overwrite directory with non directory! " + destFile.toString());
                }
                String[] answers = {"Yes", "No"};
                // Yes All is only offered when the caller set singleCall. Choosing it switches
                // confirmOverwrite off in the shared options, so later files in the same run are
                // overwritten without asking.
                if (singleCall) {
                    answers = new String[]{"Yes", "No", "Yes All"};
                }
                String answer = monitor.askChoice(Messages.getInstance().getString(167), destFile.getName() + " exists.  Overwrite?", answers, -1);
                if (answer.equals("Yes")) {
                    destFile.getFileSystem().delete(destFile, null, monitor);
                    // Size reset to 0 so nothing below treats the deleted file as a partial copy.
                    destFile.setSize(0L);
                    exists = false;
                } else if (answer.equals("No")) {
                    throw new CopyException(Messages.getInstance().getString(230));
                } else if (answer.equals("Yes All")) {
                    options.setConfirmOverwrite(false);
                    destFile.getFileSystem().delete(destFile, null, monitor);
                    destFile.setSize(0L);
                    exists = false;
                }
            }
            long bytes = 0L;
            long remaining = source.getSize();
            // Without a valid license, only sources up to 5120 bytes are copied; the false flag
            // marks this error so it is not flagged for retry.
            if (!AppContext.license.isValid() && remaining > 5120) {
                throw new CopyException(Messages.getInstance().getString(192), "No valid license.", false);
            }
            try {
                // Worked case: source 100000 bytes, partial destination 40000 bytes gives offset
                // bytes 40000 and remaining 60000, and the read below starts at byte 40000.
                if (isResuming) {
                    remaining -= destFile.getSize();
                    bytes += destFile.getSize();
                    if (log.isDebugEnabled()) {
                        log.debug("bytes left (offset/remaining): " + bytes + "/" + remaining);
                    }
                    boolean resumeInvalid = false;
                    if (bytes >= source.getSize()) {
                        if (log.isWarnEnabled()) {
                            log.warn("invalid resume, offset larger than source");
                        }
                        resumeInvalid = true;
                    } else if (remaining < 0) {
                        if (log.isWarnEnabled()) {
                            log.warn("invalid resume, negative remaining bytecount");
                        }
                        resumeInvalid = true;
                    }
                    // Resetting remaining to the full size keeps the finally block from storing
                    // fresh resume state. Resume support is switched off on both file systems, so
                    // the next attempt starts from byte 0.
                    if (resumeInvalid) {
                        this.resumeState = null;
                        remaining = source.getSize();
                        fsFrom.setDownloadResumeSupported(false);
                        fsTo.setResumeSupported(false);
                        throw new CopyException(Messages.getInstance().getString(192), "Resume failed!");
                    }
                }
                monitor.setMessage(Messages.getInstance().getString(214) + " " + source.getName());
                fsFrom.openRead(source, bytes, monitor);
                long totalSize = source.getSize();
                // A length reported by the opened stream replaces the listed size for progress and
                // for the stored size; remaining keeps the value computed above.
                if (fsFrom.getContentLength() != -1) {
                    totalSize = fsFrom.getContentLength();
                    source.setSize(totalSize);
                }
                if (log.isDebugEnabled()) {
                    log.debug("copy: " + source.toString());
                    log.debug("total: " + totalSize);
                    log.debug("remaining: " + remaining);
                }
                long copiedBytes = bytes;
                long copiedBytesThisCall = 0;
                long lastBytes = 0;
                double msTime = 0.0d;
                // A non-zero offset means the destination is opened to continue the existing file;
                // otherwise an existing destination is deleted first.
                boolean didResume = bytes != 0;
                if (!didResume && exists) {
                    fsTo.delete(destFile, null, monitor);
                }
                fsTo.openWrite(destFile, true, didResume, monitor, source.getSize(), fsFrom.knowsExactSize());
                monitor.setMessage(Messages.getInstance().getString(214) + " " + source.getName());
                int percent = 0;
                int readCount = 1;
                // chunkSize only shrinks: with an exact size it is capped at the bytes still
                // expected, for example 16384 capped to 1000 when 1000 bytes remain.
                int chunkSize = this.buffer.length;
                int speedSampleVectorSize = 8;
                double minSampleTime = 2.0d;
                // ring buffer of the last 8 speed samples
                double[] sampleTimes = new double[speedSampleVectorSize];
                long[] sampleSizes = new long[speedSampleVectorSize];
                boolean ringFull = false;
                int currentIndex = 0;
                long start = System.currentTimeMillis();
                while (true) {
                    monitor.checkCancelled();
                    monitor.checkPaused();
                    if (fsFrom.knowsExactSize()) {
                        chunkSize = (int) Math.min(chunkSize, remaining);
                    }
                    if (chunkSize > 0) {
                        readCount = fsFrom.read(this.buffer, chunkSize, monitor);
                    } else if (chunkSize == 0) {
                        readCount = 0;
                    } else if (chunkSize < 0) {
                        throw new CopyException(Messages.getInstance().getString(192), "Error during copying. Copy failed!");
                    }
                    long stop = System.currentTimeMillis();
                    copiedBytesThisCall += readCount;
                    // A negative readCount is end of stream. With an exact size, bytes still
                    // missing make the copy fail, unless the lenient protocol has SKIP_SIZE_CHECK
                    // set to 1.
                    if (readCount < 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("EOF. Remaining: " + remaining);
                        }
                        boolean checkBytesWritten = true;
                        if (fsFrom.getAttributes().getProtocol().byteValue() == AttributeKeys.LENIENT_PROTOCOL.byteValue() && fsFrom.getAttributes().get(AttributeKeys.SKIP_SIZE_CHECK) != null && fsFrom.getAttributes().get(AttributeKeys.SKIP_SIZE_CHECK).equalsIgnoreCase("1")) {
                            checkBytesWritten = false;
                        }
                        if (remaining != 0 && fsFrom.knowsExactSize() && checkBytesWritten) {
                            throw new CopyException(Messages.getInstance().getString(192), "Incomplete/broken copy, missing bytes: " + remaining);
                        }
                        break;
                    } else {
                        // With an exact size the loop ends once every expected byte is written,
                        // without waiting for an end-of-stream read.
                        if (remaining == 0 && fsFrom.knowsExactSize()) {
                            if (log.isDebugEnabled()) {
                                log.debug("EOF. Remaining: " + remaining);
                            }
                            break;
                        }
                        // A speed sample is taken only after more than 2 seconds since the last
                        // one. It holds the bytes read in that span, and the average uses the
                        // newest samples, at most 8. Example: 512000 bytes in 2.5 seconds gives
                        // 204800 bytes per second, shown as 200KB/S.
                        double sampleTime = (stop - start) / 1000.0d;
                        if (sampleTime > minSampleTime) {
                            sampleTimes[currentIndex] = sampleTime;
                            sampleSizes[currentIndex] = copiedBytesThisCall;
                            currentIndex++;
                            if (currentIndex == speedSampleVectorSize) {
                                currentIndex = 0;
                                ringFull = true;
                            }
                            long sampleSize = 0;
                            double sampleTimeTotal = 0.0d;
                            int sampleSizeToEvaluate = ringFull ? speedSampleVectorSize : currentIndex;
                            for (int i = 0; i < sampleSizeToEvaluate; i++) {
                                // Walks backwards from the newest slot and wraps at 0, so with
                                // currentIndex 2 and a full ring the slots read are 1, 0, 7, 6 and
                                // so on.
                                int index = (currentIndex - 1) - i;
                                if (index < 0) {
                                    index += speedSampleVectorSize;
                                }
                                sampleSize += sampleSizes[index];
                                sampleTimeTotal += sampleTimes[index];
                            }
                            double averageSpeed = sampleSize / sampleTimeTotal;
                            monitor.setDetail((int) (averageSpeed / 1024.0d) + "KB/S");
                            start = System.currentTimeMillis();
                            copiedBytesThisCall = 0;
                        }
                        if (readCount > 0) {
                            fsTo.write(this.buffer, readCount, monitor);
                            remaining -= readCount;
                            copiedBytes += readCount;
                            // The monitor is updated only when the whole-number percent changes,
                            // for example 40000 of 100000 bytes gives 40. A zero total skips
                            // progress and avoids dividing by zero.
                            if (totalSize > 0 && copiedBytes > 0) {
                                long percentLong = (long) ((double) copiedBytes / totalSize * 100.0d);
                                if (((int) percentLong) != percent) {
                                    int newPercent = (int) percentLong;
                                    monitor.setProgress(newPercent);
                                    percent = newPercent;
                                }
                            }
                        }
                    }
                }
                // Finishing both sides only on success; the failure paths below close them
                // instead.
                source.getFileSystem().finishRead(monitor);
                destFile.getFileSystem().finishWrite(monitor);
                if (listener != null) {
                    listener.fileProcessed(destFile);
                }
                return destFile;
            } catch (CopyException e) {
                log.debug("error, closing ..", e);
                source.getFileSystem().closeRead(monitor);
                log.debug("closed source file");
                destFile.getFileSystem().closeWrite(monitor);
                log.debug("closed target file");
                throw new CopyException(Messages.getInstance().getString(174), e, e.isRetryable());
            } catch (Exception e2) {
                source.getFileSystem().closeRead(monitor);
                destFile.getFileSystem().closeWrite(monitor);
                throw new CopyException(Messages.getInstance().getString(174), e2, true);
            } catch (Error e3) {
                source.getFileSystem().closeRead(monitor);
                destFile.getFileSystem().closeWrite(monitor);
                throw new CopyException(Messages.getInstance().getString(174), e3, false);
            } finally {
                // -1 and an empty detail clear the progress display whether the transfer ended
                // normally or failed.
                monitor.setProgress(-1);
                monitor.setDetail("");
                try {
                    if (log.isTraceEnabled()) {
                        log.trace("remaining: " + remaining);
                        log.trace("Source size: " + source.getSize());
                        log.trace("ResumeSupported: " + supportsResume(fsFrom, fsTo));
                    }
                    // Partial-copy rule: resume state is kept only if some but not all bytes were
                    // transferred. For a 100000-byte source failing after 30000 bytes, remaining
                    // is 70000 and state is stored. A failure before the first byte leaves
                    // remaining equal to the size, so nothing is stored.
                    if (remaining != 0 && remaining != source.getSize() && supportsResume(fsFrom, fsTo)) {
                        if (log.isDebugEnabled()) {
                            log.debug("incomplete copy, storing state for later resume.");
                        }
                        this.resumeState = computeResumeState(source, target);
                        this.resumable = true;
                    } else if (isResuming) {
                        if (log.isDebugEnabled()) {
                            log.debug("no more resume");
                        }
                        this.resumeState = null;
                        this.resumable = false;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("no resume tried");
                        }
                        this.resumable = false;
                    }
                } catch (Exception e4) {
                    if (log.isWarnEnabled()) {
                        log.warn("problem storing resume state!", e4);
                    }
                    this.resumeState = null;
                    this.resumable = false;
                }
            }
        } else {
            throw new RuntimeException("Target has to be directory");
        }
    }

    /**
     * Reads a whole file into memory in chunks of at most bufferSize bytes, stopping after
     * file.getSize() bytes, so an end-of-stream read before that fails with CopyException. A
     * zero-size file returns an empty array after finishRead. The success flag makes the finally
     * block close the stream only on failure.
     */
    private byte[] downloadBytes(FileItem file, ProgressMonitor monitor) throws CopyException {
        boolean success = false;
        try {
            file.getFileSystem().openRead(file, 0L, monitor);
            ByteArrayBuffer bab = new ByteArrayBuffer(0);
            byte[] lbuffer = new byte[bufferSize];
            long remaining = file.getSize();
            if (log.isTraceEnabled()) {
                log.trace("downloading bytes: " + remaining);
            }
            while (remaining > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("available bytes: " + remaining);
                }
                int readBytes = file.getFileSystem().read(lbuffer, (int) Math.min(remaining, lbuffer.length), monitor);
                if (readBytes == -1) {
                    throw new CopyException(Messages.getInstance().getString(192), "Copy fingerprint check failed: EOF! " + file.toString());
                }
                remaining -= readBytes;
                bab.append(lbuffer, 0, readBytes);
            }
            file.getFileSystem().finishRead(monitor);
            success = true;
            byte[] ret = new byte[bab.length()];
            bab.copyTo(ret, 0);
            return ret;
        } finally {
            if (!success) {
                file.getFileSystem().closeRead(monitor);
            }
        }
    }

    /**
     * Waits two seconds, reloads both sides' attributes, fails on a size mismatch, then downloads
     * both files completely and compares every byte. Read failures are rewrapped so the caller
     * sees a single checksum error.
     */
    private static void verifyChecksums(FileItem source, FileItem dest, ProgressMonitor monitor) throws CopyException {
        monitor.setMessage("Pausing a moment before redownload for checksum check ..");
        try {
            Thread.sleep(2000L);
        } catch (Throwable th) {
        }
        monitor.setMessage("Downloading both files to compare checksums.");
        byte[] sourceBytes = null;
        byte[] destBytes = null;
        try {
            if (log.isTraceEnabled()) {
                log.trace("compareing source and target: " + source.getName());
            }
            // downloadBytes is an instance method, so this static method uses a separate
            // FileCopier whose state does not touch the caller's.
            FileCopier fileCopier = new FileCopier();
            source.getFileSystem().loadAttributes(source, monitor);
            dest.getFileSystem().loadAttributes(dest, monitor);
            if (source.getSize() != dest.getSize()) {
                throw new CopyException(Messages.getInstance().getString(192), "Copy failed! Different file size! " + source.toString());
            }
            sourceBytes = fileCopier.downloadBytes(source, monitor);
            if (log.isTraceEnabled()) {
                log.trace("source digest created");
            }
            destBytes = fileCopier.downloadBytes(dest, monitor);
            if (log.isTraceEnabled()) {
                log.trace("target digest created");
            }
        } catch (CopyException e) {
            throw new CopyException(Messages.getInstance().getString(192), "Checksum check failed.", e);
        }
        if (!HashUtil.bytesEqual(sourceBytes, destBytes)) {
            throw new CopyException(Messages.getInstance().getString(192), "Copy failed! Resulting fingerprints dont match! Maybe the file got corrupted!" + source.toString());
        }
        monitor.setMessage("Checksums valid.");
    }

    /**
     * All five conditions are required; supportsTimestamps matters because the resume check in
     * transferFile compares the source's modification time.
     */
    private boolean supportsResume(FileSystem from, FileSystem to) {
        return from.knowsExactSize() && to.knowsExactSize() && from.isDownloadResumeSupported() && to.isResumeSupported() && from.supportsTimestamps();
    }

    /**
     * A null filter returns the same array object. Otherwise only entries classified as 0 or 2 are
     * kept, in listing order; any other value drops the entry.
     */
    private FileItem[] filterFiles(FileItem[] files, FileFilter filter) {
        if (filter == null) {
            return files;
        }
        Vector fl = new Vector(files.length);
        for (int i = 0; i < files.length; i++) {
            switch (filter.classify(files[i])) {
                case 0:
                case 2:
                    fl.add(files[i]);
                    break;
                default:
                    break;
            }
        }
        FileItem[] res = new FileItem[fl.size()];
        fl.copyInto(res);
        return res;
    }

    public String syncFileSystems(FileSystem fromFS, FileSystem toFS, CopyOptions options, Object notifier, ConnectionParams connParams, FileFilter fileFilter, long lifetime, boolean autoConnect, CopyListener listListener, CopyListener deleteListener, ProgressMonitor monitor) throws CopyException {
        // A missing or empty START_PATH attribute on either side falls back to "/".
        String origPath = fromFS.getAttributes().get(AttributeKeys.START_PATH);
        if (origPath == null || origPath.equals("")) {
            origPath = "/";
        }
        String targetPath = toFS.getAttributes().get(AttributeKeys.START_PATH);
        if (targetPath == null || targetPath.equals("")) {
            targetPath = "/";
        }
        FileItem sourceFI = fromFS.createItem(null, origPath);
        sourceFI.setType(0);
        FileItem targetFI = toFS.createItem(null, targetPath);
        targetFI.setType(0);
        return sync(sourceFI, targetFI, options, notifier, connParams, fileFilter, lifetime, autoConnect, listListener, deleteListener, monitor);
    }

    /**
     * Processes directories in first-in, first-out order from two queues that stay the same
     * length, pairing each source directory with its target directory. A file is copied when move
     * is on, when no timestamp is stored for it, when the stored timestamp differs from its
     * current modification time, or when it is missing on the target. The finally block
     * disconnects if autoConnect is set and always saves the timestamp store.
     */
    public String sync(FileItem source, FileItem target, CopyOptions options, Object notifier, ConnectionParams connParams, FileFilter fileFilter, long lifetime, boolean autoConnect, CopyListener listener, CopyListener deleteListener, ProgressMonitor monitor) throws CopyException {
        int numFilesUpdated = 0;
        long syncStart = System.currentTimeMillis();
        TimestampStore ts = new TimestampStore(connParams);
        FileSystem fsFrom = source.getFileSystem();
        FileSystem fsTo = target.getFileSystem();
        try {
            if (autoConnect) {
                monitor.setMessage("Connecting source ..");
                fsFrom.connect(monitor);
            }
            // The decision to copy rests on modification times, so a source without timestamp
            // support stops the sync before anything is listed.
            if (!fsFrom.supportsTimestamps()) {
                throw new CopyException(Messages.getInstance().getString(192), "Sync not supported by file system! This is probably an FTP server that does not implement the MDTM or MLSX commands: " + fsFrom.getAttributes().get(AttributeKeys.HOST));
            }
            Vector<FileItem> sourceDirs = new Vector();
            Vector<FileItem> targetDirs = new Vector();
            sourceDirs.addElement(source);
            targetDirs.addElement(target);
            boolean reportSearch = true;
            boolean targetPrepared = false;
            Hashtable currentSourceFile = new Hashtable();
            Hashtable targetFiles = new Hashtable();
            while (sourceDirs.size() > 0) {
                monitor.checkCancelled();
                monitor.checkPaused();
                // Both maps are per directory; currentSourceFile collects every source name,
                // changed files included, and is what the orphan check tests against.
                currentSourceFile.clear();
                targetFiles.clear();
                // lifetime is the longest the sync may run, in milliseconds. A value of 0 or less
                // disables the limit.
                if (lifetime > 0 && System.currentTimeMillis() - syncStart > lifetime) {
                    throw new CopyException(Messages.getInstance().getString(192), "Lifetime of sync operation exceeded.  You can increase the lifetime limit in the settings section.");
                }
                FileItem currSource = sourceDirs.elementAt(0);
                sourceDirs.removeElementAt(0);
                FileItem currTarget = targetDirs.elementAt(0);
                targetDirs.removeElementAt(0);
                monitor.setMessage("Listing source directory: " + currSource.toString());
                FileItem[] sourceFiles = filterFiles(fsFrom.list(currSource, true, monitor), fileFilter);
                // With a notifier, the loop waits on it for up to 3 seconds; a notify on that
                // object ends the wait early. The directory is then listed again, and files whose
                // size changed between the two listings are left for a later pass.
                if (notifier != null) {
                    monitor.setMessage("Pausing 3 seconds before checking directory for changes.");
                    try {
                        synchronized (notifier) {
                            notifier.wait(3000);
                        }
                    } catch (Exception e) {
                    }
                    monitor.checkPaused();
                    monitor.checkCancelled();
                    monitor.setMessage("Relisting source directory: " + currSource.toString());
                    FileItem[] sourceFiles2 = filterFiles(fsFrom.list(currSource, true, monitor), fileFilter);
                    // keep only files whose size did not change between the two listings
                    Hashtable toCompare = new Hashtable(sourceFiles.length * 2);
                    for (int m = 0; m < sourceFiles.length; m++) {
                        toCompare.put(sourceFiles[m].getName(), sourceFiles[m]);
                    }
                    // Only entries whose size differs between the two listings are removed. The
                    // result follows Hashtable key order, not listing order. A removed entry still
                    // exists on the source, so its target copy is no orphan.
                    for (int m = 0; m < sourceFiles2.length; m++) {
                        FileItem testFile = (FileItem) toCompare.get(sourceFiles2[m].getName());
                        // A name found only in the second listing was not in toCompare, so this
                        // remove does nothing and the new file waits for a later pass.
                        if (testFile == null) {
                            toCompare.remove(sourceFiles2[m].getName());
                        } else if (testFile.getSize() != sourceFiles2[m].getSize()) {
                            currentSourceFile.put(testFile.getName(), testFile);
                            toCompare.remove(sourceFiles2[m].getName());
                        }
                    }
                    sourceFiles = new FileItem[toCompare.size()];
                    Enumeration enumKeys = toCompare.keys();
                    int index = 0;
                    while (enumKeys.hasMoreElements()) {
                        sourceFiles[index++] = (FileItem) toCompare.get(enumKeys.nextElement());
                    }
                }
                // In modes 0 and 1 an empty source directory is skipped entirely: the target is
                // not listed and no orphans are deleted there. Other modes still list the target.
                if (sourceFiles.length != 0 || !(options.getMode() == 0 || options.getMode() == 1)) {
                    for (int i = 0; i < sourceFiles.length; i++) {
                        currentSourceFile.put(sourceFiles[i].getName(), sourceFiles[i]);
                    }
                    // The target is connected lazily, on the first directory with work, and only
                    // once per sync.
                    if (!targetPrepared) {
                        targetPrepared = true;
                        if (autoConnect) {
                            monitor.setMessage("Connecting target ..");
                            fsTo.connect(monitor);
                        }
                        if (!fsTo.supportsTimestamps()) {
                            throw new CopyException(Messages.getInstance().getString(192), "Sync not supported by file system! This is probably an FTP server that does not implement the MDTM or MLSX commands: " + fsTo.getAttributes().get(AttributeKeys.HOST));
                        } else if (!fsTo.loadAttributesIfExists(currTarget, monitor)) {
                            FileItem createDir = fsTo.createItem(currTarget, "..");
                            createDir.setType(0);
                            fsTo.createDirectory(createDir, currTarget.getName(), monitor);
                        }
                    }
                    monitor.setMessage("Listing target directory: " + currTarget.toString());
                    FileItem[] targetFileTransfers = filterFiles(fsTo.list(currTarget, true, monitor), fileFilter);
                    for (int i = 0; i < targetFileTransfers.length; i++) {
                        targetFiles.put(targetFileTransfers[i].getName(), targetFileTransfers[i]);
                    }
                    long copyTime = 0;
                    long updateTime = 0;
                    for (int i = 0; i < sourceFiles.length; i++) {
                        monitor.checkCancelled();
                        monitor.checkPaused();
                        if (sourceFiles[i].isDirectory()) {
                            sourceDirs.addElement(sourceFiles[i]);
                            // The matching target directory is created when queued, so both queues
                            // stay paired when it is popped later.
                            targetDirs.addElement(fsTo.createDirectory(currTarget, sourceFiles[i].getName(), monitor));
                        } else {
                            // ts1 is the timestamp stored from an earlier sync and ts2 the current
                            // modification time. Example: stored 1000 and current 1500 give tsDiff
                            // -500, so the file is copied again.
                            long ts1 = ts.getTimestamp(sourceFiles[i]);
                            long ts2 = sourceFiles[i].getLastModified();
                            if (options.isMove()) {
                                String msg = "Copying " + sourceFiles[i].getName();
                                monitor.setMessage(msg);
                                if (log.isDebugEnabled()) {
                                    log.debug(msg);
                                }
                                copy(sourceFiles[i], currTarget, options, true, null, listener, monitor);
                                // The source is deleted only after copy returns without throwing.
                                fsFrom.delete(sourceFiles[i], deleteListener, monitor);
                                numFilesUpdated++;
                            } else if (ts1 < 0) {
                                String msg = "Copying " + sourceFiles[i].getName();
                                monitor.setMessage(msg);
                                if (log.isDebugEnabled()) {
                                    log.debug(msg);
                                }
                                copy(sourceFiles[i], currTarget, options, true, null, listener, monitor);
                                numFilesUpdated++;
                                reportSearch = true;
                            } else {
                                long tsDiff = ts1 - ts2;
                                if (log.isDebugEnabled()) {
                                    log.debug(sourceFiles[i].getName() + " timediff: " + tsDiff);
                                }
                                if (tsDiff != 0) {
                                    String msg = "Copying " + sourceFiles[i].getName();
                                    monitor.setMessage(msg);
                                    if (log.isDebugEnabled()) {
                                        log.debug(msg);
                                    }
                                    copy(sourceFiles[i], currTarget, options, true, null, listener, monitor);
                                    numFilesUpdated++;
                                    reportSearch = true;
                                } else if (!targetFiles.containsKey(sourceFiles[i].getName())) {
                                    String msg = "Copying " + sourceFiles[i].getName();
                                    monitor.setMessage(msg);
                                    if (log.isDebugEnabled()) {
                                        log.debug(msg);
                                    }
                                    copy(sourceFiles[i], currTarget, options, true, null, listener, monitor);
                                    numFilesUpdated++;
                                    reportSearch = true;
                                } else if (reportSearch) {
                                    reportSearch = false;
                                    String msg = "Searching for updates in " + currSource.getName();
                                    monitor.setMessage(msg);
                                    if (log.isDebugEnabled()) {
                                        log.debug(msg);
                                    }
                                }
                            }
                            // Reached only when no copy threw, so a failed copy keeps the old
                            // timestamp and the file is tried again on the next sync.
                            ts.setTimestamp(sourceFiles[i], ts2);
                        }
                    }
                    if (options.deleteOrphans()) {
                        for (int i = 0; i < targetFileTransfers.length; i++) {
                            // Source directories are in currentSourceFile too, so matching target
                            // subdirectories are not treated as orphans.
                            if (!currentSourceFile.containsKey(targetFileTransfers[i].getName())) {
                                if (options.deleteOrphans()) {
                                    if (options.confirmDelete()) {
                                        String answer = monitor.askChoice(Messages.getInstance().getString(167), targetFileTransfers[i].getName() + " exists on target but not on source file system. Delete?", new String[]{"Yes", "No", "Yes All"}, -1);
                                        if (answer.equals("Yes")) {
                                        } else if (answer.equals("No")) {
                                            // Answering No aborts the whole sync, not just this
                                            // deletion; Yes All switches confirmDelete off for the
                                            // rest of the run.
                                            throw new CopyException(Messages.getInstance().getString(230));
                                        } else if (answer.equals("Yes All")) {
                                            options.setConfirmDelete(false);
                                        }
                                    }
                                    fsTo.delete(targetFileTransfers[i], listener, monitor);
                                }
                            }
                        }
                    }
                }
            }
            monitor.setMessage("");
            if (autoConnect) {
                fsFrom.logout();
                fsTo.logout();
            }
            // The count includes moved files and every copy triggered by a missing or changed
            // timestamp.
            return numFilesUpdated + " files updated.";
        } finally {
            if (autoConnect) {
                fsFrom.disconnect();
                fsTo.disconnect();
            }
            try {
                // Saved even when the sync failed, so timestamps for files copied before the
                // failure are kept; a save error is logged and does not replace the original
                // outcome.
                ts.save(true);
            } catch (Throwable th) {
                th.printStackTrace();
                log.warn("err", th);
            }
        }
    }

    // First entry identifies the source/target pair, second is the source's modification time.
    public long[] computeResumeState(FileItem source, FileItem target) {
        // An uninitialized source is rejected, because getLastModified would not reflect the
        // loaded file and the resume check in transferFile would compare the wrong time.
        if (!source.isInitialized()) {
            try {
                throw new IllegalArgumentException("source not initialized");
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            long[] ret = new long[2];
            ByteArrayBuffer bab = new ByteArrayBuffer(0);
            // Host, user, protocol, path and name of the source, then the same five for the
            // target, are concatenated in a fixed order, so moving either end or changing the
            // account yields a different hash.
            bab.append(HashUtil.toBytes(source.getFileSystem().getAttributes().get(AttributeKeys.HOST)));
            bab.append(HashUtil.toBytes(source.getFileSystem().getAttributes().get(AttributeKeys.USER)));
            bab.append(source.getFileSystem().getAttributes().getProtocol().byteValue());
            bab.append(HashUtil.toBytes(source.getPath()));
            bab.append(HashUtil.toBytes(source.getName()));
            bab.append(HashUtil.toBytes(target.getFileSystem().getAttributes().get(AttributeKeys.HOST)));
            bab.append(HashUtil.toBytes(target.getFileSystem().getAttributes().get(AttributeKeys.USER)));
            bab.append(target.getFileSystem().getAttributes().getProtocol().byteValue());
            bab.append(HashUtil.toBytes(target.getPath()));
            bab.append(HashUtil.toBytes(target.getName()));
            byte[] bytesToHash = new byte[bab.length()];
            bab.copyTo(bytesToHash, 0);
            ret[0] = HashUtil.hashToLong(bytesToHash, 0);
            ret[1] = source.getLastModified();
            return ret;
        }
    }
}
