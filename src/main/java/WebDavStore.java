/*
 * Exposes a WebDAV server as a FileSystem. PROPFIND replies give listings and attributes, MKCOL,
 * DELETE, MOVE and COPY change the tree, and GET and PUT stream contents. All requests share the
 * HttpClient built by connect and take common headers from addRequestHeaders, and DELETE, MKCOL,
 * GET, PROPFIND, MOVE and COPY are resent once after a 407 and once after a 401. Only one transfer
 * is open at a time: openRead or openWrite set fileOpen and the request fields, read or write move
 * bytes, and a finish or close method clears them. Confirmed upload resume splits writes into
 * ranged PUTs of at most 128 KB, and a writer-only XmlSink instance builds the PROPFIND body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Random;
import java.util.Vector;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A store instance uses the connection, transfer and parser fields, while the writer-only instance
 * made by the private constructor is the one that uses the serializer fields.
 */
public class WebDavStore extends FileSystem implements XmlSink {
    private static final Logger log = Logger.getLogger(WebDavStore.class);

    /**
     * UTF-8 bytes of the PROPFIND body, built once by the constructor and sent unchanged by
     * fetchChildren, which also reads its length for Content-Length; it stays null if building the
     * body threw.
     */
    private byte[] propfindBody = null;
    /**
     * Shared by delete, fetchChildren and moveOrCopy, each of which rebinds it with setInput, so
     * two of these calls must not run at the same time on one store.
     */
    private final KXmlParser xmlParser = new KXmlParser();

    /**
     * Turns getlastmodified text into the long passed to setLastModified; fetchChildren treats a
     * result of zero or less as a failed parse.
     */
    private DateParser dateParser = new DateParser();

    /**
     * Either "http" or "https", from USE_SSL; addRequestHeaders uses it to pick the default port
     * and resolveRedirect refuses a redirect to another scheme. It is null only on the writer-only
     * instance.
     */
    private final String scheme;
    /**
     * Compared with the host of a redirect Location in resolveRedirect.
     */
    private String host = null;
    private String portSuffix = null;

    /**
     * Open write: the PUT whose headers were sent by executeStreaming and whose body write
     * streams; finishWrite or finishBatchPut later read putResponse's status from the connection.
     */
    private HttpRequest putRequest;
    /**
     * Open read: the GET response whose input stream read drains.
     */
    private HttpResponse getResponse;
    private HttpResponse putResponse;

    /**
     * Root handed out by connect; the constructor's "/" root is replaced by one at BASE_DIR on the
     * first connect.
     */
    private FileItem rootResource = null;

    /**
     * Created once by connect and kept across resetConnection, which only closes it; release drops
     * it so the next connect builds a new client.
     */
    private HttpClient httpClient;

    /**
     * One flag covers both directions: openRead and openWrite refuse to start while it is set, and
     * read and write refuse to run while it is clear.
     */
    private boolean fileOpen = false; // true if a read or write is in progress
                                     // on this conn.

    //batch related fields
    private long bytesWritten = 0, totalLength = 0, chunkSize = 0, remaining = 0;
    /**
     * At 131072 bytes, a 300000-byte upload goes out as ranged PUTs of 131072, 131072 and 37856
     * bytes.
     */
    private final int maxChunkSize = 128 * 1024;

    /**
     * Escaped URL of the file being uploaded in batch mode, reused by every startBatchPut of that
     * upload.
     */
    private String uploadPath = "";
    /**
     * Once true, openWrite skips testUploadResume. The constructor sets it when UPLOAD_RESUME is
     * not "1", and the probe sets it before doing anything, so the probe runs at most once per
     * store.
     */
    private boolean resumeTested = false;
    /**
     * Chosen by openWrite: true when upload resume is supported and the size is exact. finishWrite
     * returns at once while it is set, since write and finishBatchPut handle each chunk's reply.
     */
    private boolean batchMode = false;
    /**
     * Makes finishBatchPut act once per chunk; startBatchPut clears it for the next chunk.
     */
    private boolean batchFinished = false;

    /**
     * Cleared in fetchChildren when parsing a getlastmodified value throws; getAvailable reports
     * it.
     */
    private boolean available = true;

    /**
     * Bytes of the current GET not yet read: the item size minus the start offset, lowered by each
     * positive read. finishRead uses it to decide between finishing the response and closing the
     * connection.
     */
    long bytesRemaining = 0;
    /**
     * Content-Length of the current GET, or -1 when the response had none or no read has been
     * opened.
     */
    private long contentLength = -1;

    // XML serializer state
    private Writer writer;
    /**
     * True after "<prefix:name" is written but before ">" or " />", so closeStartTag can still add
     * namespace declarations to that tag and endTag can still make it empty.
     */
    private boolean pendingStartTag;
    /**
     * Next number for generated prefixes "n0", "n1" and so on.
     */
    private int counter;
    /**
     * Count of start tags that are closed but not yet ended; a pending start tag is not counted
     * until closeStartTag runs.
     */
    private int depth;
    /**
     * Three slots per open element at index depth*3: namespace, prefix and local name, read back
     * by endTag and endDocument; grows by 12 slots when full.
     */
    private String[] elementNames = new String[12];
    /**
     * Indexes into the pair table: pairs from nsStarts[d] up to nsStarts[d+1] are declared on the
     * element opened at depth d, and nsStarts[depth+1] is the count of pairs currently visible.
     */
    private int[] nsStarts = new int[4];
    /**
     * Flat table holding a prefix at 2*i and its namespace URI at 2*i+1; setOutput seeds pairs 0
     * and 1 with the empty prefix and the xml prefix.
     */
    private String[] nsPairs = new String[8];
    /**
     * Per depth; when set, startTag and endTag put a line break and two spaces per level before
     * tags, and each new level takes its parent's value.
     */
    private boolean[] hasChildren = new boolean[4];
    /**
     * When false, writeEscaped turns every character from 127 up into a numeric character
     * reference; it is set for encodings whose name starts with "utf".
     */
    private boolean utf8Output;
    /**
     * Encoding name written into the XML declaration by startDocument.
     */
    private String encodingName;

    /**
     * Creates a connection to the target host, but it is not yet connected.
     *
     * @param attributes the config attributes to use.
     * @throws CopyException on failure.
     */
    public WebDavStore(AttributeKeys attributes)
    throws CopyException {
        super(attributes);

        // When UPLOAD_RESUME is not "1" the store is marked tested and unsupported, so openWrite
        // never probes; when it is "1", resume is assumed until the first openWrite runs
        // testUploadResume, which decides for good.
        if (!attributes.get(AttributeKeys.UPLOAD_RESUME).equals("1")) {
            resumeTested = true;
            super.setResumeSupported(false);
        } else {
            super.setResumeSupported(true);
        }
        // Assumed until openRead finds that the server ignored a Range header.
        super.setDownloadResumeSupported(true);

        try {
            // Namespace processing makes getNamespace return "DAV:" for D:-prefixed elements, and
            // the multistatus parsers act only on elements in that namespace.
            xmlParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
        } catch (Exception e) {
            // ignore exception if we can't set it.
        }

        // scheme is final, so the USE_SSL value read here holds for the life of the store.
        if (attributes.get(AttributeKeys.USE_SSL).equals("1")) {
            scheme = "https";
        } else {
            scheme = "http";
        }
        // Kept to compare with redirect hosts; connect reads HOST again from the attributes to
        // build the client.
        host = attributes.get(AttributeKeys.HOST);
        portSuffix = ":" + attributes.get(AttributeKeys.PORT);

        // root of this tree, we use / for the name of root
        rootResource = this.createItem(null, "/");
        // Type 0 marks a directory, as in fetchChildren; connect replaces this root with one at
        // BASE_DIR.
        rootResource.setType(0);

        if (log.isDebugEnabled()) {
            log.debug("target: " + host);
        }

        // The PROPFIND request body is always the same, so it is built once.
        try {
            // A writer-only instance from the private constructor serializes the body into memory.
            XmlSink buildXml = new WebDavStore();
            ByteArrayOutputStream byteCapture = new ByteArrayOutputStream();
            buildXml.setOutputStream(byteCapture, "utf-8");
            // Must follow setOutputStream, which creates the writer this call writes through.
            buildXml.startDocument("utf-8", null);
            // Declared before the first startTag so closeStartTag writes xmlns:D="DAV:" on the
            // propfind element; the same call after startTag would close that tag first and put
            // the declaration on the next child.
            buildXml.setPrefix("D", "DAV:");
            // getPrefix finds the D pair for "DAV:", so the tag is written as <D:propfind and
            // stays pending until the next startTag closes it.
            buildXml.startTag("DAV:", "propfind");
            buildXml.startTag("DAV:", "prop");
            // An element ended while its start tag is still pending comes out empty, here as
            // <D:getcontentlength />, which names the property without a value.
            buildXml.startTag("DAV:", "getcontentlength");
            buildXml.endTag("DAV:", "getcontentlength");
            buildXml.startTag("DAV:", "getlastmodified");
            buildXml.endTag("DAV:", "getlastmodified");
            buildXml.startTag("DAV:", "resourcetype");
            buildXml.endTag("DAV:", "resourcetype");
            buildXml.startTag("DAV:", "displayname");
            buildXml.endTag("DAV:", "displayname");
            // Asks for the caller's privileges; fetchChildren reads read and write privilege
            // elements from the reply to set readable and writable.
            buildXml.startTag("DAV:", "current-user-privilege-set");
            buildXml.endTag("DAV:", "current-user-privilege-set");
            buildXml.endTag("DAV:", "prop");
            buildXml.endTag("DAV:", "propfind");
            buildXml.endDocument();
            buildXml.flush();
            // If any step threw, propfindBody stays null and only a warning is logged.
            propfindBody = byteCapture.toByteArray();
        } catch (Exception e1) {
            log.warn("failed to setup propfind request. ", e1);
        }
    }

    /**
     * False after a getlastmodified value failed to parse in fetchChildren.
     */
    public boolean getAvailable() {
        return this.available;
    }

    private void setAvailable(boolean b) {
        this.available = b;
    }

    /**
     * Links are not resolved on WebDAV; the target is cleared to null on every call.
     */
    public void resolveLink(FileItem filePath, ProgressMonitor progressMonitor)
    throws CopyException {
        if (log.isDebugEnabled()) {
            log.debug("links not supported");
        }
        filePath.setLinkTarget(null);
    }


    /**
     * Sets Host, User-Agent and Accept-Charset on each request built by this class, and
     * Accept-Encoding gzip only for GET and PROPFIND when USE_GZIP is "1".
     */
    private void addRequestHeaders(HttpRequest request) {
        final boolean nonDefaultPort;

        // The port goes into Host only when it differs from the scheme's default: http on 8080
        // gives host:8080, while https on 443 gives just the host name.
        if (scheme.equals("http")) {
            nonDefaultPort = request.getClient().getPort() != 80;
        } else if (scheme.equals("https")) {
            nonDefaultPort = request.getClient().getPort() != 443;
        } else {
            nonDefaultPort = false;
        }

        request.setHeader("Host", request.getClient().getHost() + (nonDefaultPort ? (":" + request.getClient().getPort()) : ""));
        // User-Agent is the application name and version joined by "/".
        request.setHeader("User-Agent", AppContext.INSTANCE.getName() + "/" + AppContext.INSTANCE.getVersion());

        request.setHeader("Accept-Charset", "iso-8859-1, utf-8, us-ascii");

        if (super.getAttributes().get(AttributeKeys.USE_GZIP).equals("1") &&
            (request.getMethod().equals("GET") || request.getMethod().equals("PROPFIND"))) {
            // add the gzip encoding
            request.setHeader("Accept-Encoding", "gzip");
        }
    }

    /**
     * Close an open file read operation and release the connection.
     */
    public void closeRead(ProgressMonitor progressMonitor) {
        // Nothing to release when no transfer is open; resetConnection relies on this when it
        // calls both close methods.
        if (!fileOpen) {
            if (log.isDebugEnabled()) log.debug("rclose,fnotopen");
            return;
        }

        if (httpClient != null) {
            // The client's connection is closed instead of reading the rest of the body; fileOpen
            // and getResponse are cleared whether or not a client exists.
            httpClient.close();
        }

        fileOpen = false;
        getResponse = null;
    }

    /**
     * Ends a read once the caller is done; it returns at once when no GET response is held, and
     * the finally block clears fileOpen and getResponse even when finishing throws.
     */
    public void finishRead(ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            if (getResponse == null) {
                return;
            }

            // With 10240 or fewer expected bytes left the response's own finish is called; with
            // more, closeRead closes the connection instead. Example: a 1048576-byte file
            // abandoned after 4096 bytes still expects 1044480, so the connection is closed.
            if (bytesRemaining <= 10240) {
                getResponse.finish();
            } else {
                closeRead(progressMonitor);
            }
        } finally {
            fileOpen = false;
            getResponse = null;
        }
    }

    /**
     * Aborts an open write by closing the client without reading a status; finishWrite is the path
     * that checks the server's answer.
     */
    public void closeWrite(ProgressMonitor progressMonitor) {
        if (!fileOpen) {
            if (log.isDebugEnabled()) {
                log.debug("wclose,fnotopen");
            }
            return;
        }

        if (httpClient != null) {
            httpClient.close();
        }

        fileOpen = false;
        putRequest = null;
        putResponse = null;
    }

    /**
     * Completes a non-batch PUT: ends a chunked body, reads the status and headers the server sent
     * after the body and fails on anything outside 2xx. Batch uploads return at once because write
     * already finished each ranged PUT through finishBatchPut.
     */
    public void finishWrite(ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            if (batchMode) {
                return;
            }

            if (putResponse != null) {
                // write final chunk (only applies to chunked encodings)
                if (putRequest.isChunked()) {
                    if (log.isTraceEnabled()) {
                        log.trace("write last chunk");
                    }
                    OutputStream out = httpClient.getConnection().getOutputStream();
                    putRequest.writeChunk(out, null, 0, 0);
                    out.flush();
                    if (log.isTraceEnabled()) {
                        log.trace("done.");
                    }
                }

                // executeStreaming only sent the headers and write sent the body, so the status
                // line is read here, after the last byte.
                putResponse.readStatus(httpClient.getConnection().getInputStream(),
                                     httpClient.getOptions(),
                                     progressMonitor);
                putResponse.readHeaders(httpClient.getConnection().getInputStream(),
                                     httpClient.getOptions(),
                                     progressMonitor);
                // Marks the exchange as done on the client before the status is judged.
                httpClient.complete(putResponse); // flag as done..

                // Any status outside 200 to 299, including an interim 1xx, fails the upload after
                // the client is closed.
                if (putResponse.getStatusCode() < 200 || putResponse.getStatusCode() >= 300) {
                    putRequest.getClient().close(); // clear the error.
                    throw new CopyException(
                            Messages.getInstance().getMessage(192),
                            "Put file failed." + putResponse.getStatusLine());
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("close status: " + putResponse.getStatusLine());
            }
        } catch (CopyException smallProblem) {
            throw smallProblem;
        } catch (Exception problem) {
            if (log.isWarnEnabled()) {
                log.warn("problem during close.", problem);
            }

            if (httpClient != null) {
                httpClient.close();
            }

            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Put file failed.", problem);
        } finally {
            // Runs on success and failure alike, so a later openRead or openWrite is not refused
            // as already open.
            fileOpen = false;
            putRequest = null;
            putResponse = null;
        }
    }

    public boolean supportsInternalCopy() {
        return true;
    }

    /**
     * Returns the cached root when already connected. The HttpClient is built only when none
     * exists, from HOST, PORT, USER and the password from FileSystem.getPassword; a non-numeric
     * PORT makes Integer.parseInt throw before the try, so that error is not wrapped.
     */
    public FileItem connect(ProgressMonitor progressMonitor)
    throws CopyException {
        if (super.isConnected()) {
            return rootResource;
        }

        if (httpClient == null) {
            Connector conn = super.getConnector();
            httpClient = new HttpClient(
                    super.getAttributes().get(AttributeKeys.HOST),
                    Integer.parseInt(super.getAttributes().get(AttributeKeys.PORT)),
                    conn);
            httpClient.setUsername(super.getAttributes().get(AttributeKeys.USER));
            httpClient.setPassword(FileSystem.getPassword(super
                    .getAttributes(), progressMonitor));
        }

        // this will throw any kind of routing or connectivity errors.
        try {
            // A null BASE_DIR falls back to "/"; the root is a directory item built with type 0.
            String baseDir = super.getAttributes().get(AttributeKeys.BASE_DIR);

            if (baseDir == null) {
                baseDir = "/";
            }

            rootResource = super.createItem(null, baseDir);
            rootResource.setType(0);
            super.setConnected(true);

            return rootResource;
        } catch (CopyException problem) {
            // we must clear the cached connection, because the attempt failed
            resetConnection();
            // The wrapped error keeps the cause's retryable flag, while any other exception is
            // reported as not retryable.
            throw new CopyException(Messages.getInstance().getMessage(242),
                    problem, problem.isRetryable());
        } catch (Exception e) {
            // we must clear the cached connection, because the attempt failed
            resetConnection();
            throw new CopyException(Messages.getInstance().getMessage(242), e, false);
        }
    }

    /**
     * Builds the request path for an item: an empty path becomes "/", and a directory gets a
     * trailing slash, so "/docs" as a directory becomes "/docs/". The path then passes through
     * UrlCodec.convert, HttpClient.escapeUrl and UrlCodec.convert again, each with UTF-8.
     */
    private final String getUrl(FileItem path)
    throws IOException {
        String encPath = path.toString();
        if (encPath.length() == 0) encPath = "/";
        if (path.isDirectory()) {
            if (encPath.charAt(encPath.length() - 1) != '/') {
                encPath += "/";
            }
        }

        String path2 = UrlCodec.convert(HttpClient.escapeUrl(UrlCodec.convert(encPath, "UTF-8")), "UTF-8");

        if (log.isTraceEnabled()) log.trace("geturl returned: " + path2);

        return path2;
    }

    /**
     * Deletes one resource with DELETE. Success without 207 returns at once; a 207 Multi-Status
     * lists per-member results, and failed hrefs with their status lines, at most five, are
     * gathered into an IOException that the outer catch wraps as a retryable CopyException.
     */
    public void delete(FileItem deletePath, ProgressMonitor progressMonitor)
    throws CopyException {
        final HttpClient client = httpClient;

        try {
            // connect must have built the client first; with a null client this call throws and
            // the error is wrapped below.
            HttpRequest request = client.createRequest("DELETE", getUrl(deletePath));
            addRequestHeaders(request);

            HttpResponse response = client.execute(request, progressMonitor);
            int statusCode = response.getStatusCode();

            // A 407 and then a 401 give up to three sends of the same request; a second 407 or 401
            // falls through to the non-2xx check.
            if (statusCode == 407) {
                // proxy auth
                response = client.execute(request, progressMonitor);
                statusCode = response.getStatusCode();
            }

            if (statusCode == 401) {
                // auth
                response = client.execute(request, progressMonitor);
                statusCode = response.getStatusCode();
            }

            // Any status outside 200 to 299 fails with the response body as the detail.
            if (statusCode < 200 || statusCode >= 300) {
                throw new CopyException(
                        Messages.getInstance().getMessage(192),
                        response.readBody());
            }

            if (log.isDebugEnabled()) {
                log.debug("status code " + statusCode);
            }

            // Only 207 carries a body listing per-resource results; 200 or 204 means the whole
            // delete succeeded.
            if (statusCode != 207) {
                // a delete is done and successfull
                return;
            }

            // Multi-Status
            // Parsing the following partial response:
            //<D:multistatus xmlns:D="DAV:">
            //    <D:response>
            //        <D:href>/dav/test/readme.txt</D:href>
            //        <D:status>HTTP/1.1 423 Locked</D:status>
            //    </D:response>
            //    <D:response>
            //        <D:href>/dav/test</D:href>
            //        <D:status>HTTP/1.1 403 Forbidden</D:status>
            //    </D:response>
            //    <D:responsedescription> Some sub-resources could not be deleted</D:responsedescription>
            //</D:multistatus>

            xmlParser.setInput(response.getInputStream(), null);

            // Set once a sixth failed entry is seen, so the message notes that more failures were
            // left out.
            boolean truncated = false;
            Vector failedDels = new Vector();
            String href = null;
            String status = null;

            boolean inHref = false, inStatus = false;
            int eventType = xmlParser.getEventType();

            try {
loop:
                while (true) {
                    // Walks parser events: a DAV: response start clears href and status, text
                    // inside href or status is captured, and the response end judges the captured
                    // status.
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT :
                            break;
                        case XmlPullParser.END_DOCUMENT :
                            break loop;
                        case XmlPullParser.START_TAG :
                            if (xmlParser.getNamespace() != null
                                    && xmlParser.getNamespace().equals("DAV:")) {
                                if (xmlParser.getName().equals("response")) {
                                    href = null;
                                    status = null;
                                } else if (xmlParser.getName().equals("href")) {
                                    inHref = true;
                                } else if (xmlParser.getName().equals("status")) {
                                    inStatus = true;
                                }
                            }
                            break;
                        case XmlPullParser.TEXT :
                            if (inHref) {
                                href = xmlParser.getText();
                            } else if (inStatus) {
                                status = xmlParser.getText();
                            }
                            break;
                        case XmlPullParser.END_TAG :
                            if (xmlParser.getNamespace() != null
                                    && xmlParser.getNamespace().equals("DAV:")) {
                                if (xmlParser.getName().equals("response")) {
                                    // parseStatusCode reads "HTTP/1.1 423 Locked" as 423, which
                                    // lands in the failure list; a malformed status throws and
                                    // ends the parse.
                                    final int code = parseStatusCode(status);
                                    if (code < 200 || code >= 300) {
                                        // Keeps at most five entries; the sample reply above
                                        // yields "Delete failed:" followed by the readme.txt line
                                        // with 423 Locked and the /dav/test line with 403
                                        // Forbidden.
                                        if (failedDels.size() < 5) {
                                            failedDels.add(href + " " + status);
                                        } else {
                                            truncated = true;
                                        }
                                    }
                                } else if (xmlParser.getName().equals("href")) {
                                    inHref = false;
                                } else if (xmlParser.getName().equals("status")) {
                                    inStatus = false;
                                } else if (xmlParser.getName().equals("multistatus")) {
                                    // The multistatus end stops the walk without waiting for
                                    // END_DOCUMENT.
                                    break loop;
                                }
                            }
                            break;
                        default :
                            break;
                    }
                    eventType = xmlParser.next();
                }
            } catch (Exception problem) {
                // A failure mid-parse leaves the body partly read, so the client is closed before
                // the error is rethrown.
                client.close();
                throw problem;
            }

            if (failedDels.size() > 0) {
                StringBuffer errBuf = new StringBuffer();
                errBuf.append("Delete failed:\n");

                for (int i = 0; i < failedDels.size(); ++i) {
                    errBuf.append(failedDels.get(i));
                    errBuf.append("\n");
                }

                if (truncated) {
                    errBuf.append("(Truncated, too many errors.)");
                }

                // Thrown as IOException so the generic catch below turns it into a retryable
                // CopyException.
                throw new IOException(errBuf.toString());
            }
        } catch (CopyException smallProblem) {
            // Each failure is rewrapped with the path; a CopyException keeps its own retryable
            // flag, while anything else is marked retryable.
            throw new CopyException(Messages.getInstance().getMessage(243),
                deletePath.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(243),
                deletePath.toString(), mainProblem, true);
        }
    }

    /**
     * Files and collections both go through DELETE.
     */
    public void deleteFile(FileItem path, ProgressMonitor progressMonitor) throws CopyException {
        delete(path, progressMonitor);
    }

    public void disconnect() {
        resetConnection();
    }

    /**
     * Closes any open read or write, then the client, and marks the store disconnected; the client
     * object stays, so connect reuses it. Neither close method reads its progress monitor, so null
     * is passed.
     */
    public void resetConnection() {
        closeRead(null);
        closeWrite(null);
        if (httpClient != null) {
            httpClient.close();
        }
        super.setConnected(false);
    }

    /**
     * Populate the fileItem with information from the server.
     * @param currentPath
     * @return true if successful.
     */
    public boolean loadAttributesIfExists(FileItem currentPath,
            ProgressMonitor progressMonitor)
    throws CopyException {
        // Sends a depth-0 PROPFIND with requireFile false, so a 404 yields an empty array and
        // false instead of an error. Exactly one returned item copies its type, time, size and
        // privileges onto currentPath; zero items, or more than one, mean false.
        try {
            FileItem[] info = fetchChildren(currentPath, true, false, progressMonitor);

            if (info != null && info.length == 1) {
                currentPath.setType(info[0].getType());
                currentPath.setLastModified(info[0].getLastModified());
                currentPath.setSize(info[0].getSize());
                currentPath.setReadable(info[0].isReadable());
                currentPath.setWritable(info[0].isWritable());
                currentPath.setAttributesLoaded(true);
            } else {
                // no longer exists
                return false;
            }

        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(238),
                currentPath.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(238),
                currentPath.toString(), mainProblem, true);
        }

        return true;
    }

    public void loadAttributes(FileItem currentPath,
            ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            // Same lookup with requireFile true: a 404 throws, and any count other than one item
            // is an error.
            FileItem[] info = fetchChildren(currentPath, true, true, progressMonitor);

            if (info != null && info.length == 1) {
                currentPath.setType(info[0].getType());
                currentPath.setLastModified(info[0].getLastModified());
                currentPath.setSize(info[0].getSize());
                currentPath.setReadable(info[0].isReadable());
                currentPath.setWritable(info[0].isWritable());
                currentPath.setAttributesLoaded(true);
            } else {
                throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Get properties failed, invalid result");
            }
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(240),
                currentPath.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(240),
                currentPath.toString(), mainProblem, true);
        }
    }

    /**
     * Perform internal copy within this repository.
     *
     * @param source
     * @param target
     * @throws CopyException
     */
    public void copy(FileItem source, FileItem target, ProgressMonitor progressMonitor)
    throws CopyException {
        // Delegates to copyInternal, which places the copy inside target.
        this.copyInternal(source, target, progressMonitor);
    }

    public void copyInternal(FileItem sourceItem,
            FileItem targetItem,
            ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            if (log.isTraceEnabled()) {
                log.trace("internal copy: "
                        + sourceItem.toString() + "->" + targetItem.toString());
            }

            // The copy is a child of targetItem named after the source and takes the source's type
            // before the existence check.
            FileItem param = this.createItem(targetItem, sourceItem.getName());

            // set up attributes of the source object
            param.setType(sourceItem.getType());

            // An existing target is refused before COPY is sent, in line with the Overwrite: F
            // header that moveOrCopy sets.
            if (loadAttributesIfExists(param, progressMonitor)) {
                throw new CopyException(
                        Messages.getInstance().getMessage(224),
                        " " + param.getName());
            } else {
                moveOrCopy(sourceItem, param, false, progressMonitor);
            }
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(174),
                sourceItem.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(174),
                sourceItem.toString(), mainProblem, true);
        }
    }

    /**
     * Returns an array of all FileItems in repositoryDir.
     *
     * @param repositoryDir parent directory
     * @throws CopyException if access to the dir fails.
     */
    public FileItem[] list(FileItem repositoryDir,
                          boolean includeHidden,
                          ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            // Depth-1 PROPFIND with requireFile true: a missing directory throws, and only direct
            // children are returned, not the directory itself.
            FileItem[] result = fetchChildren(repositoryDir, false, true, progressMonitor);
            if (result == null) {
                throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "List failed, invalid result");
            }

            return result;
        } catch (CopyException smallProblem) {
            smallProblem.printStackTrace();
            throw new CopyException(Messages.getInstance().getMessage(244),
                repositoryDir.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(244),
                repositoryDir.toString(), mainProblem, true);
        }

    }

    public FileItem createDirectory(FileItem parentDir, String newDirName,
            ProgressMonitor progressMonitor)
    throws CopyException {
        final HttpClient client = this.httpClient;

        try {
            if (log.isDebugEnabled()) {
                log.debug("createinhere: " + parentDir.toString());
                log.debug("newname: " + newDirName);
            }
            
            // The new directory is a child of parentDir; type 0 marks it a directory, so getUrl
            // ends its URL with "/".
            final FileItem dirParam = this.createItem(parentDir, newDirName);

            dirParam.setType(0);

            // An existing resource of that name counts as success and no MKCOL is sent.
            if (loadAttributesIfExists(dirParam, progressMonitor)) {
                if (log.isDebugEnabled()) {
                    log.debug("dir already exists: " + dirParam.toString());
                }
                // it already exists, so success
            } else {
                HttpRequest request;
                request = client.createRequest("MKCOL", getUrl(dirParam));
                addRequestHeaders(request);
                HttpResponse response = client.execute(request, progressMonitor);
                int statusCode = response.getStatusCode();

                if (statusCode == 407) {
                    // proxy auth
                    response = client.execute(request, progressMonitor);
                    statusCode = response.getStatusCode();
                }

                if (statusCode == 401) {
                    // auth
                    response = client.execute(request, progressMonitor);
                    statusCode = response.getStatusCode();
                }

                if (log.isDebugEnabled()) {
                    log.debug("status code " + statusCode);
                }

                // Only 201 Created counts; any other status, even another 2xx, fails with the
                // response body.
                if (statusCode != 201) {
                    // failed.
                    throw new CopyException(
                            Messages.getInstance().getMessage(192),
                            response.readBody());
                } else {
                    // success
                    response.finish();
                }
            }

            // set the metadata to the new item
            dirParam.setAttributesLoaded(true);
            // The item is flagged as loaded without its properties being fetched from the server.
            return dirParam;
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(185),
                newDirName, smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(185),
                newDirName, mainProblem, true);
        }
    }

    public void openRead(FileItem path, long startOffset,
                  ProgressMonitor progressMonitor)
    throws CopyException {
        // Only one transfer per store: a read cannot start while a read or write is open.
        if (fileOpen) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "File already open.");
        }

        // Reset first so a failed open leaves no stale count or length.
        contentLength = -1;
        bytesRemaining = 0;

        try {
            // The size is needed for both the Range header and bytesRemaining, so attributes are
            // loaded first when the item has not been initialised.
            if (!path.isInitialized()) {
                loadAttributes(path, progressMonitor);
            }
            bytesRemaining = path.getSize();
            // Example: a 1000-byte file opened at offset 100 expects 900 bytes.
            bytesRemaining -= startOffset;

            String encPath = this.getUrl(path);
           
            HttpRequest request = httpClient.createRequest("GET", encPath);
            addRequestHeaders(request);

            boolean sentRange = false;
            // A range is sent only for a positive offset into a non-empty file; the end is
            // inclusive, so offset 100 of a 1000-byte file asks for bytes=100-999.
            if (startOffset > 0 && path.getSize() > 0) {
                // range is inclusive, so we have to end at length - 1
                sentRange = true;
                request.getHeaders()
                        .set(
                        "Range",
                        "bytes=" + startOffset + "-" + (path.getSize() - 1));
            }

            getResponse = httpClient.execute(request, progressMonitor);
            int statusCode = getResponse.getStatusCode();

            if (log.isDebugEnabled()) {
                log.debug("status code " + statusCode);
            }

            // Same 407-then-401 resend as the other requests; getResponse holds the latest reply.
            if (statusCode == 407) {
                // proxy auth
                getResponse = httpClient.execute(request, progressMonitor);
                statusCode = getResponse.getStatusCode();
            }

            if (statusCode == 401) {
                // auth
                getResponse = httpClient.execute(request, progressMonitor);
                statusCode = getResponse.getStatusCode();
            }

            if (statusCode < 200 || statusCode >= 300) {
                // failed, cant open, so throw
                throw new CopyException(
                        Messages.getInstance().getMessage(192),
                        getResponse.readBody());
            }

            // A 2xx other than 206 Partial Content means the whole file is coming from byte 0.
            // Download resume is switched off for the store, the connection is closed and a
            // retryable error lets the caller restart from the beginning.
            if (getResponse != null
                    && sentRange &&
                    getResponse.getStatusCode() >= 200 &&
                    getResponse.getStatusCode() < 300 &&
                    getResponse.getStatusCode() != 206) {
                // range was ignored by the server
                setDownloadResumeSupported(false);

                httpClient.close();
                throw new CopyException(
                        Messages.getInstance().getMessage(192),
                        "Download resume not supported.", true);
            }

            // A success status with no body stream is treated as an I/O failure and wrapped as
            // retryable.
            if (getResponse.getInputStream() == null) {
                // server said success but no body!
                throw new IOException("No response body found!");
            }

            // Set only after all checks have passed, so a failed open leaves the store free for
            // the next openRead or openWrite.
            fileOpen = true;
            // A missing header leaves contentLength at -1; a non-numeric one makes parseLong
            // throw, which is wrapped as retryable.
            if (getResponse.getHeaders().get("Content-Length") != null) {
                contentLength = Long
                        .parseLong(getResponse.getHeaders().get("Content-Length"));
            }
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(186),
                path.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(186),
                path.toString(), mainProblem, true);
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * If this method fails, we do not have upload resume support.
     */
    private void testUploadResume(FileItem path,
            ProgressMonitor progressMonitor)
    throws CopyException, IOException {
        // Probes whether the server places partial PUTs at the given offset. resumeTested is set
        // and resume switched off before any request, so an exception anywhere in the probe leaves
        // resume off and the probe is not run again.
        progressMonitor.setMessage("Testing for upload resume support ..");
        Random generator = new Random();
        // resumeTested avoids recursion.
        resumeTested = true;
        setResumeSupported(false);

        do {
            // Picks a name "resume_test_file_" plus a random int in the item's parent, drawing
            // again until PROPFIND reports that no such resource exists.
            path = createItem(createItem(null, path.getParentPath()),
                "resume_test_file_" + generator.nextInt());
        } while (loadAttributesIfExists(path, progressMonitor));

        // have a path that doesn't exist, do two partial puts of two bytes
        // each, then download and check contents.
        putRequest = httpClient.createRequest("PUT", getUrl(path));
        addRequestHeaders(putRequest);
        // First half of a 4-byte file: bytes 0 and 1 with Content-Range "bytes 0-1/4".
        putRequest.setHeader("Content-Length", "2");
        putRequest.setHeader("Content-Range", "bytes 0-1/4");
        putRequest.setBody(new byte[]{0, 1});

        putResponse = httpClient.execute(putRequest, progressMonitor);

        // If the first partial PUT fails, nothing more is tried and resume stays off.
        if (putResponse.getStatusCode() >= 200 && putResponse.getStatusCode() < 300) {

            // put the second part
            putRequest = httpClient.createRequest("PUT", getUrl(path));
            addRequestHeaders(putRequest);

            putRequest.setHeader("Content-Length", "2");
            // Second half: bytes 2 and 3 at "bytes 2-3/4"; a server that places ranges correctly
            // now holds 0, 1, 2, 3.
            putRequest.setHeader("Content-Range", "bytes 2-3/4");
            putRequest.setBody(new byte[]{2, 3});

            putResponse = httpClient.execute(putRequest, progressMonitor);

            if (putResponse.getStatusCode() >= 200 && putResponse.getStatusCode() < 300) {
                if (putResponse.getStatusCode() == 201) {
                    // 201 (created) means the server created a new file
                    // rather than appending.
                    if (log.isDebugEnabled()) {
                        log
                                .debug("server does not support upload resume - 201 returned");
                    }
                } else {
                    // do the deep check: read the file back and compare.
                    this.loadAttributes(path, progressMonitor);
                    // Reads the test file back through openInputStream; resume counts as supported
                    // only when exactly four bytes come back in the order 0, 1, 2, 3.
                    byte[] content = HashUtil
                            .readFully(openInputStream(path, progressMonitor));

                    if (content.length == 4 && content[0] == 0 && content[1] == 1
                            && content[2] == 2 && content[3] == 3) {
                        // Server supports upload resume
                        if (log.isDebugEnabled()) {
                            log.debug("content matches.  upload resumability confirmed.");
                        }
                        setResumeSupported(true);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("partial upload does not work.  not using upload resume.");
                        }
                    }
                }

                // delete the test file
                delete(path, progressMonitor);
            } else {
                // no server support for file xfer.
                if (log.isDebugEnabled()) {
                    log
                            .debug("server does not support upload resume - "
                                    + putResponse.getStatusLine());
                }
            }
        }
    }

    private void startBatchPut(ProgressMonitor progressMonitor)
    throws CopyException, IOException {
        // Opens one ranged PUT for the next chunkSize bytes, sending only headers; write streams
        // the body and finishBatchPut reads the reply. Calling it outside batch mode is an error.
        if (!batchMode) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "Batch copy not supported!");
        }

        batchFinished = false;

        putRequest = httpClient.createRequest("PUT", uploadPath);

        // Content-Length is this chunk's size, not the whole file's.
        putRequest.setHeader("Content-Length", "" + chunkSize);
        addRequestHeaders(putRequest);

        // The total after the slash is the whole file. Example: bytesWritten 131072, chunkSize
        // 131072 and totalLength 300000 give "bytes 131072-262143/300000".
        putRequest.setHeader("Content-Range", "bytes "
                                               + bytesWritten + "-"
                                               + ((bytesWritten + chunkSize) - 1)
                                               + "/"
                                               + totalLength);

        putRequest.setBody(
                null); // this writes headers only

        // putResponse is not read here; finishBatchPut reads its status after the chunk's body has
        // been sent.
        putResponse = httpClient.executeStreaming(putRequest, true,
                progressMonitor);
    }

    private void finishBatchPut(ProgressMonitor progressMonitor)
    throws CopyException, IOException {

        // Ends the current ranged PUT and reads its reply; a second call for the same chunk
        // returns at once because batchFinished is already set.
        if (!batchMode) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "Batch copy not supported!");
        }
        if (batchFinished) return;
        batchFinished = true;

        OutputStream out = httpClient.getConnection().getOutputStream();
        if (putRequest.isChunked()) {
            if (log.isTraceEnabled()) {
                log.trace("write last chunk");
            }
            putRequest.writeChunk(out, null, 0, 0);
            if (log.isTraceEnabled()) {
                log.trace("done.");
            }
        }

        // Flushed before reading so the server has the whole chunk when the status is awaited.
        out.flush();

        putResponse.readStatus(httpClient.getConnection().getInputStream(),
                httpClient.getOptions(), progressMonitor);

        putResponse.readHeaders(httpClient.getConnection().getInputStream(),
                httpClient.getOptions(), progressMonitor);

        httpClient.complete(putResponse); // flag as done..

        // A status below 200 is an interim reply, so batchFinished is cleared and a later call
        // reads again. Anything else outside 200 to 299 closes the client and fails.
        if (putResponse.getStatusCode() < 200) {
            batchFinished = false;
        } else if (putResponse.getStatusCode() < 200 || putResponse.getStatusCode() >= 300) {
            putRequest.getClient().close(); // clear the error.
            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Put file failed." + putResponse.getStatusLine());
        }
    }

    /**
     * Starts an upload of bytesExpected bytes. When resume is supported and the size is exact it
     * takes the batch path of ranged PUTs, even for a fresh upload; otherwise it sends one PUT,
     * chunked when the size is not exact. The checks below run in order before any network
     * traffic.
     */
    public void openWrite(FileItem path,
            boolean append, boolean uploadResume,
            ProgressMonitor progressMonitor,
            long bytesExpected, boolean exactSize)
    throws CopyException {

        if (fileOpen) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "File already open.");
        }

        // A negative size means the source could not give its length, which neither path accepts.
        if (bytesExpected < 0) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "Unknown source file size!");
        }

        if (!isResumeSupported() && uploadResume) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "Resume not supported!");
        }

        // Appending needs the exact total for Content-Range, so resume with an inexact size is
        // refused as not retryable.
        if (uploadResume && !exactSize) {
            throw new CopyException(Messages.getInstance().getMessage(192),
                    "Internal error. Cannot append if source does not guarantee correct size!", false);
        }

        try {

            // The probe runs on the first openWrite and can turn resume off, changing the branch
            // taken below.
            if (!resumeTested) {
                testUploadResume(path, progressMonitor);
            }

            if (isResumeSupported() && exactSize) {
                fileOpen = true;

                bytesWritten = 0;
                // On resume the server already holds path.getSize() bytes, so sending starts
                // there.
                if (uploadResume) {
                    bytesWritten = path.getSize();
                }

                // the upload is split into chunks of at most 128KB

                totalLength = bytesExpected;

                // Example: resuming a 300000-byte upload with 200000 bytes on the server leaves
                // 100000, so the first chunk is 100000 bytes with Content-Range bytes
                // 200000-299999/300000.
                remaining = (totalLength - bytesWritten);
                chunkSize = Math.min(remaining, maxChunkSize);

                batchMode = true;
                batchFinished = false;
                uploadPath = getUrl(path);
                startBatchPut(progressMonitor);
            } else {

                String encPath = getUrl(path);
                putRequest = httpClient.createRequest("PUT", encPath);

                // Without an exact size the body is sent chunked; otherwise Content-Length carries
                // bytesExpected.
                if (!exactSize) {
                    putRequest.setHeader("Transfer-Encoding", "chunked");
                } else {
                    putRequest.setHeader("Content-Length", "" + bytesExpected);
                }

                addRequestHeaders(putRequest);
                putRequest.setBody(null);
                putResponse = httpClient.executeStreaming(putRequest, true, progressMonitor);
                if (log.isDebugEnabled()) {
                    log.debug("open file for write: " + path.toString() + " "
                            + bytesExpected);
                }
                // On this path the store is marked open only after the headers went out.
                fileOpen = true;
                batchMode = false;
            }
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(187),
                    path.toString(), smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(187),
                    path.toString(), mainProblem, true);
        }
    }

    /**
     * Reads up to len bytes into the start of buff from the GET body and returns the stream's
     * count, so -1 at the end passes straight through; only positive counts lower bytesRemaining.
     */
    public int read(byte[] buff,
            int len, ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            if (!fileOpen) {
                throw new CopyException(Messages.getInstance().getMessage(188));
            } else {
                int bytesRead = getResponse.getInputStream().read(buff, 0, len);
                if (bytesRead > 0) {
                    bytesRemaining -= bytesRead;
                }
                return bytesRead;
            }
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(172),
                    smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(172),
                    mainProblem, true);
        }
    }

    public void rename(FileItem filePath, String newName,
            ProgressMonitor progressMonitor)
    throws CopyException {
        try {
            FileItem oldFileItem = filePath;
            // The target is a duplicate of the item renamed to newName, sent as a MOVE; Overwrite
            // F makes the server refuse an existing name.
            FileItem newFileItem = filePath.duplicate();
            newFileItem.setName(newName);
            newFileItem.setType(oldFileItem.getType());
            moveOrCopy(oldFileItem, newFileItem, true, progressMonitor);
        } catch (CopyException smallProblem) {
            throw new CopyException(Messages.getInstance().getMessage(189),
                newName, smallProblem, smallProblem.isRetryable());
        } catch (Exception mainProblem) {
            throw new CopyException(Messages.getInstance().getMessage(189),
                newName, mainProblem, true);
        }
    }

    /**
     * Removes a directory only when a depth-1 listing finds no children, since a WebDAV DELETE on
     * a collection removes its members too.
     */
    public void deleteDirectory(FileItem path, ProgressMonitor progressMonitor)
    throws CopyException {
        // only delete if empty
        if (list(path, true, progressMonitor).length
                > 0) {
            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Directory not empty. " + path.toString());
        } else {
            delete(path, progressMonitor);
        }
    }

    public boolean supportsRename() {
        return true;
    }

    public boolean supportsDirectoryCreation() {
        return true;
    }

    public boolean supportsDirectoryRemoval() {
        return true;
    }

    /** Sizes come from getcontentlength, so they are exact. */
    public boolean knowsExactSize() {
        return true;
    }

    /** Times come from getlastmodified. */
    public boolean supportsTimestamps() {
        return true;
    }

    /** WebDAV has no session to end, so this ends the connection. */
    public void logout() {
        resetConnection();
    }

    /**
     * Drops the HTTP client, so the next connect builds a new one from the attributes.
     */
    public void release() {
        // After resetConnection closes the client, the field is dropped so connect builds a new
        // one with fresh attributes and password.
        resetConnection();
        httpClient = null;
    }

    /**
     * Sends len bytes from the start of buff into the open upload. In batch mode the bytes go out
     * in slices of up to 1024, and each time the current ranged PUT is full it is finished and the
     * next one started. Example: 2048 bytes with 1500 left in the chunk write 1024 and 476, finish
     * that PUT, open the next chunk and write the other 548.
     */
    public void write(byte[] buff, int len,
            ProgressMonitor progressMonitor)
    throws CopyException {
        if (fileOpen) {
            int tot = len;
            if (log.isTraceEnabled()) {
                log.trace("next batch: " + len);
            }

            try {
                if (batchMode) {

                    // Keep writing bytes until no more remaining
                    int off = 0;
                    while (len > 0) {
                        // The int cast holds because chunkSize is only ever set to at most
                        // maxChunkSize and then lowered.
                        int writeLen = Math.min(len, (int) chunkSize);
                        OutputStream out = httpClient.getConnection().getOutputStream();
                        int NIOBUFSIZE = 1024;
                        int newlen = NIOBUFSIZE;

                        // Loop until chunk is written
                        while (writeLen > 0) {

                            // Cancel and pause are checked before each slice of at most 1024
                            // bytes.
                            progressMonitor.checkCancelled();
                            progressMonitor.checkPaused();

                            newlen = Math.min(NIOBUFSIZE, writeLen);

                            // the server may answer before the chunk is complete
                            if (putRequest.getClient().getConnection().getInputStream().available() > 0) {
                                if (log.isDebugEnabled()) {
                                    log.debug("early response detected");
                                }

                                finishBatchPut(progressMonitor);
                            }

                            if (out instanceof ChunkedOutputStream) {
                                ((ChunkedOutputStream) out).setDirectWrite(true);
                            }

                            if (putRequest.isChunked()) {
                                putRequest.writeChunk(out, buff, off,
                                        newlen);
                            } else {
                                out.write(buff, off, newlen);
                            }

                            if (out instanceof ChunkedOutputStream) {
                                ((ChunkedOutputStream) out).setDirectWrite(false);
                            }

                            // Each slice lowers the chunk's and the file's remaining counts and
                            // advances the offset into buff and the total sent.
                            writeLen -= newlen;
                            remaining -= newlen;
                            chunkSize -= newlen;

                            bytesWritten += newlen;
                            off += newlen;
                            len -= newlen;

                            if (log.isTraceEnabled()) {
                                log.trace("written chunk: " + newlen
                                        + " left: " + len);
                            }
                        }

                        // A full chunk is finished before the next is opened; when remaining
                        // reaches 0 no new PUT starts, so the last chunk's reply has already been
                        // read and finishWrite has nothing left to do.
                        if (chunkSize == 0) {
                            // flush the current chunk
                            finishBatchPut(progressMonitor);
                            // reset for next chunk
                            chunkSize = Math.min(remaining, maxChunkSize);

                            if (chunkSize > 0) {
                                startBatchPut(progressMonitor);
                            }

                        }
                    }
                } else {
                    // Outside batch mode each call writes the bytes as one chunk or raw, then
                    // flushes.
                    if (putRequest.isChunked()) {
                        putRequest.writeChunk(
                                httpClient.getConnection().getOutputStream(), buff, 0, len);
                    } else {
                        httpClient.getConnection().getOutputStream().write(buff, 0, len);
                    }

                    httpClient.getConnection().getOutputStream().flush();
                }
            } catch (Exception problem) {
                // Every write failure is reported as retryable.
                throw new CopyException(
                        Messages.getInstance().getMessage(173),
                        problem, true);
            }
        } else {
            // Writing without an open upload fails at once.
            throw new CopyException(Messages.getInstance().getMessage(188));
        }
    }

    /**
     * Turns a redirect's Location header into an item for the new path. A Location naming a host
     * other than the configured one, or a scheme other than this store's, is refused with advice
     * for the user; an empty path becomes "/".
     */
    private final FileItem resolveRedirect(HttpResponse response)
    throws CopyException,
            NullPointerException, IOException {
        final String origLocation = response.getHeaders().get("location");

        if (origLocation == null) {
            // bad redirect
            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "No location header!");
        }

        // check if scheme, host changed.
        final UrlParser urlParsed = new UrlParser(origLocation, true);
        final String redirectHost = urlParsed.getHost();

        // A Location without a host passes this check.
        if (redirectHost != null
                && redirectHost.length() > 0
                && !redirectHost.equals(host)) {
            // a redirect to a new host is reported to the user.
            throw new CopyException(Messages.getInstance()
                                       .getMessage(192),
                                    "Redirect to different host!  You may have to adjust your destination host to: "
                                            + redirectHost);
        }

        // the scheme is not changed silently, to avoid downgrading ssl.
        final String redirectScheme = urlParsed.getScheme();
        if (redirectScheme != null
                && redirectScheme.length() > 0
                && !redirectScheme.equals(scheme)) {
            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Redirect using different scheme!  You may have to enable or disable the use of SSL/TLS.");
        }

        final String redirectLocation = urlParsed.getPath();

        // ensure there is at least "/" in location
        FileItem targetFileItem;
        if (redirectLocation == null || redirectLocation.length() == 0) {
            targetFileItem = createItem(null, "/");
        } else {
            targetFileItem = createItem(null, redirectLocation);
        }

        prepareItem(targetFileItem);

        return targetFileItem;
    }

    /**
     * Runs a PROPFIND on filePath with Depth 0 for the item itself or Depth 1 for its children and
     * builds FileItems from the multistatus reply. requireFile decides whether a 404 throws or
     * returns an empty array. The closed flag records a normal finish; while it is false, the
     * finally block closes the client because the body may be unread.
     */
    private FileItem[] fetchChildren(final FileItem filePath,
            final boolean isPropfindDepthZero,
            boolean requireFile,
            final ProgressMonitor progressMonitor)
    throws IOException,
            HttpException, CopyException, XmlPullParserException {

        final HttpClient client = httpClient;
        boolean closed = false;

        try {
            final String encPath = getUrl(filePath);
            HttpRequest request = client
                    .createRequest("PROPFIND", encPath);

            final String filePathStr = filePath.toString();

            request.setBody(propfindBody);
            addRequestHeaders(request);
            // Depth 0 asks about the resource only; Depth 1 adds its direct members.
            request.setHeader("Depth", "" + (isPropfindDepthZero ? 0 : 1));
            request.setHeader("Content-type", "text/xml; charset=utf-8");
            request.setHeader("Content-Length", ""
                                                 + propfindBody.length);
            HttpResponse response = client.execute(request,
                    progressMonitor);
            int statusCode = response.getStatusCode();
            if (statusCode == 407) {
                // proxy auth
                response = client.execute(request, progressMonitor);
                statusCode = response.getStatusCode();
            }

            if (statusCode == 401) {
                // auth
                if (log.isDebugEnabled()) log.debug("server needs auth, retry with credentials.");

                response = client.execute(request, progressMonitor);
                statusCode = response.getStatusCode();
            }

            // Still challenged after the resends, so the credentials were rejected.
            if (statusCode == 401 || statusCode == 407) {
                if (log.isDebugEnabled()) {
                    log.debug("auth attempt failed! " + statusCode);
                }
                throw new CopyException(Messages.getInstance().getMessage(192), response.readBody());
            }

            // Reached once the status is neither 401 nor 407, so the password the client used is
            // stored back into the attributes.
            FileSystem.storePassword(this.getAttributes(), client.getPassword());

            if (log.isDebugEnabled()) {
                log.debug("status code " + statusCode);
            }

            xmlParser.setInput(response.getInputStream(), null);

            String basePath = filePath
                    .toString();

            // basePath is the directory prefix used to resolve relative hrefs and to pick out
            // direct children; for a directory it ends in "/".
            if (filePath.isDirectory()) {
                if (!basePath.endsWith("/")) {
                    basePath = filePath.toString() + "/";
                }
            } else {
                basePath = filePath.toString();
            }

            InputStream in = response.getInputStream();

            // Anything but 207 Multi-Status is handled here and either recurses, returns or
            // throws.
            if (statusCode != 207) {
                String content = null;
                if (statusCode == 301 || statusCode == 302
                        || statusCode == 307) {
                    // resolve redirect
                    FileItem newLocation = resolveRedirect(response);

                        final String oldPathStr = filePathStr;
                        String newPathStr = newLocation
                                .toString();
                        
                        // only a redirect that adds or removes a trailing '/' is accepted
                        final int diffLen = Math.abs(oldPathStr.length()
                                - newPathStr.length());
                        // Only a redirect that differs by a trailing slash is followed. Example:
                        // "/dav/docs" to "/dav/docs/" differs by one character, the first nine
                        // match, and the longer path ends in '/', so the PROPFIND is repeated at
                        // the new path.
                        if (diffLen == 1) {
                            // regionMatches with ignoreCase false compares the first characters of
                            // both paths, as many as the shorter one has.
                            if (!oldPathStr.regionMatches(false, 0, newPathStr, 0,
                                    Math.min(oldPathStr.length(), newPathStr.length()))) {
                                throw new CopyException(
                                        Messages.getInstance().getMessage(192),
                                        "Redirect: " + filePath.toString() +
                                                " --> " + newLocation.toString() + "\n"
                                                + "You may have to adjust your base directory.");
                            }
                            // check if the appended char belongs to the shorter path
                            if (oldPathStr.length() > newPathStr.length()) {
                                if (oldPathStr.charAt(oldPathStr.length() - 1) != '/') {
                                    throw new CopyException(
                                            Messages.getInstance().getMessage(192),
                                        "Redirect: " + filePath.toString() +
                                                " --> " + newLocation.toString() + "\n"
                                                    + "You may have to adjust your base directory.");
                                }
                            } else if (newPathStr.charAt(newPathStr.length() - 1) != '/') {
                                    throw new CopyException(
                                        Messages.getInstance().getMessage(192),
                                        "Redirect: " + filePath.toString() +
                                                " --> " + newLocation.toString() + "\n"
                                                    + "You may have to adjust your base directory.");
                            } 
                        } else {
                            // Paths of the same length, the same path included, or more than one
                            // character apart are refused, and the user is told to change the base
                            // directory.
                            throw new CopyException(
                                    Messages.getInstance().getMessage(192),
                                        "Redirect: " + filePath.toString() +
                                                " --> " + newLocation.toString() + "\n"
                                                    + "You may have to adjust your base directory.");
                        }

                        // The redirect's body is read before recursing, and closed is set so the
                        // finally block leaves the client open for the repeated request.
                        if (in != null) {
                            response.readBody();
                        }
                        closed = true;

                        return fetchChildren(newLocation, isPropfindDepthZero, requireFile, progressMonitor);
                } else if (statusCode == 404) {
                    if (log.isDebugEnabled()) {
                        log.debug("no such file: " + filePath.toString());
                    }

                    // A 404 means absent: loadAttributesIfExists gets an empty array, while list
                    // and loadAttributes get an error.
                    if (requireFile) {
                        throw new CopyException(
                            Messages.getInstance().getMessage(192),
                            response.getReason());
                    }

                    closed = true;
                    return new FileItem[0];
                } else if (statusCode == 405) {
                    // 405 Method Not Allowed means the server refused PROPFIND at this URL; the
                    // escaped path and body are included for the user.
                    throw new CopyException(
                        Messages.getInstance().getMessage(192),
                        "Could not get properties. Is this a correct WebDAV resource? (" +
                                encPath + ")\n" + response
                                .readBody());
                }

                // Any other status is reported with its body, or an empty string when there is
                // none.
                if (in != null) {
                    content = response.readBody();
                }

                if (content == null) {
                    content = "";
                }

                throw new CopyException(
                    Messages.getInstance().getMessage(192),
                    "Unexpected response: " + content);
            }

            // The parser is bound to the body again now that only a 207 reply reaches this point.
            xmlParser.setInput(in, null);

            Vector paths =
                new Vector();
            String href = null;
            String getlastmodified = null;
            String getcontentsize = null;
            String resourceType = null;
            boolean getreadattr = false;
            boolean getwriteattr = false;
            boolean hasPrivileges = false;
            boolean inGetContentSize = false;
            boolean inGetLastModified = false;
            boolean inGetResourceType = false;
            boolean inGetDisplayName = false;
            boolean inHref = false;
            boolean inPropstat = false;
            boolean inStatus = false;
            boolean inPrivilege = false;
            // Number of propstat blocks in the current response; the depth-0 check trusts a
            // propstat 404 only when there is exactly one.
            int propstatCount = 0;
            String responseStatus = null;
            String propstatStatus = null;

            int eventType = xmlParser.getEventType();

loop:
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT :
                        break;

                    case XmlPullParser.END_DOCUMENT :
                        break loop;

                    case XmlPullParser.START_TAG :
                        if (xmlParser.getNamespace() != null
                                && xmlParser.getNamespace().equals("DAV:")) {
                            // A new response clears the values collected for the previous one, so
                            // they do not carry into the next entry.
                            if (xmlParser.getName().equals("response")) {
                                href = null;
                                getcontentsize = null;
                                getlastmodified = null;
                                resourceType = null;
                                getreadattr = false;
                                getwriteattr = false;
                                inStatus = false;
                                inPropstat = false;
                                propstatCount = 0;
                                responseStatus = null;
                                propstatStatus = null;
                                hasPrivileges = false;
                            } else if (xmlParser
                                    .getName().equals("getcontentlength")) {
                                inGetContentSize = true;
                            } else if (xmlParser
                                    .getName().equals("getlastmodified")) {
                                inGetLastModified = true;
                            } else if (xmlParser
                                    .getName().equals("resourcetype")) {
                                inGetResourceType = true;
                            } else if (xmlParser
                                    .getName().equals("displayname")) {
                                inGetDisplayName = true;
                            } else if (xmlParser.getName().equals("href")) {
                                inHref = true;
                            } else if (xmlParser
                                    .getName().equals("propstat")) {
                                inPropstat = true;
                                propstatCount++;
                            } else if (xmlParser.getName().equals("status")) {
                                inStatus = true;
                            } else if (xmlParser
                                    .getName().equals("privilege")) {
                                // Any privilege element means the server reported privileges, so a
                                // missing read or write later counts as denied.
                                inPrivilege = true;
                                hasPrivileges = true;
                            } else if (xmlParser
                                    .getName().equals("read")) {
                                // read and write count only inside a privilege element.
                                if (inPrivilege) {
                                    getreadattr = true;
                                }
                            } else if (xmlParser
                                    .getName().equals("write")) {
                                if (inPrivilege) {
                                    getwriteattr = true;
                                }
                            }                            
                        }
                        break;

                    // Text is routed by whichever in-flag is set, checked in this order; a status
                    // inside propstat goes to propstatStatus and one directly in response goes to
                    // responseStatus.
                    case XmlPullParser.TEXT :
                        if (inGetContentSize) {
                            getcontentsize = xmlParser.getText();
                        } else if (inGetLastModified) {
                            getlastmodified = xmlParser.getText();
                        } else if (inGetDisplayName) {
                            // the display name is not used
                            xmlParser.getText();
                        } else if (inHref) {
                            href = xmlParser.getText();
                        } else if (inStatus) {
                            if (inPropstat) {
                                propstatStatus = xmlParser.getText();
                            } else {
                                responseStatus = xmlParser.getText();
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG :
                        if (xmlParser.getNamespace() != null
                                && xmlParser.getNamespace().equals("DAV:")) {
                            // At the end of each response the collected values become one
                            // FileItem, provided an href was seen.
                            if (xmlParser.getName().equals("response")) {
                                if (href != null) {
                                    // type 0 is a directory, 1 a file
                                    int fileType = 1;
                                    // resourceType becomes "collection" when a DAV: collection
                                    // element ends inside resourcetype; any other type, or none,
                                    // makes a file.
                                    if (resourceType != null
                                            && resourceType
                                                    .equalsIgnoreCase("collection")) {
                                        fileType = 0;
                                    }

                                    char startChar = 0;
                                    if (href.length() != 0) {
                                        startChar = href.charAt(0);
                                    }

                                    // Example: basePath "/dav/docs/" with href "a.txt" gives
                                    // "/dav/docs/a.txt"; hrefs starting with "/" or a full http or
                                    // https URL are used as they are.
                                    if (startChar != '/'
                                            && !href.startsWith("http://")
                                            && !href.startsWith("https://")) {
                                        // relative hrefs are resolved against the base path
                                        href = basePath + href;
                                    }

                                    // Parsing is tried with the flag true first and, if that
                                    // throws IOException, once more with false; a second failure
                                    // propagates.
                                    UrlParser hrefUrl = null;
                                    try {
                                        hrefUrl = new UrlParser(href, true);
                                    } catch (IOException e) {
                                        if (log.isDebugEnabled()) {
                                            log.debugError("invalid url returned by server: " + href, e);
                                            log.debug("testing if url is unescaped");
                                        }
                                        hrefUrl = new UrlParser(href, false);
                                        if (log.isDebugEnabled()) {
                                            log.debug("test passed, url accepted.");
                                        }
                                    }
                                    String fullHrefPath = hrefUrl.getPath();
                                    if (fullHrefPath == null || fullHrefPath.length() == 0) {
                                        fullHrefPath = "/";
                                    }
                                    
                                    FileItem fileItem = null;
                                    // The server root becomes an item named "/" with an empty
                                    // parent path.
                                    if (fullHrefPath.equals("/")) {
                                        fileItem = new FileItem(this, "/", "", fileType);
                                    } else {
                                        // split into parent path and name
                                        int startIndex = fullHrefPath.length() - 1;
                                        if (fullHrefPath.endsWith("/")) {
                                            --startIndex;
                                        }
                                        int slash = fullHrefPath.lastIndexOf('/', startIndex);
                                        if (slash < 0) {
                                            slash = 0;
                                        }
                                        String parentPath = fullHrefPath
                                                .substring(0, slash + 1);
                                        String name = fullHrefPath
                                                .substring(slash + 1);
                                        fileItem = new FileItem(this, name, parentPath, fileType);
                                    }

                                    if (getlastmodified != null) {
                                        try {
                                            if (log.isTraceEnabled()) {
                                                log
                                                        .trace(fileItem.getName()
                                                                + " lastmod: "
                                                                + getlastmodified);
                                            }
                                            // A parse result of zero or less is logged and ignored
                                            // below.
                                            long lastModified = dateParser.parseDate(
                                                    getlastmodified, true);
                                            if (log.isTraceEnabled()) {
                                                log
                                                        .trace(fileItem.getName()
                                                                + " lastmod: "
                                                                + lastModified);
                                            }

                                            if (lastModified > 0) {
                                                fileItem
                                                        .setLastModified(lastModified);
                                            } else {
                                                if (log.isDebugEnabled()) {
                                                    log
                                                            .debug("failed to parse date: "
                                                                    + getlastmodified);
                                                }
                                            }

                                        } catch (RuntimeException problem) {
                                            // A RuntimeException from the date parser marks the
                                            // store unavailable and leaves the item's time unset.
                                            setAvailable(false);
                                            if (log.isDebugEnabled()) {
                                                log.debugError(
                                                        "failed to parse date: "
                                                                + getlastmodified,
                                                        problem);
                                            }
                                        }
                                    }
                                    // A size that is not a number is logged and left unset.
                                    if (getcontentsize != null) {
                                        try {
                                            fileItem.setSize(Long.parseLong(getcontentsize));
                                        } catch (RuntimeException problem) {
                                            if (log.isDebugEnabled()) {
                                                log.debugError("failed to parse contentLength",
                                                              problem);
                                            }
                                        }
                                    }

                                    // Without any privilege element the readable and writable
                                    // flags keep their defaults.
                                    if (hasPrivileges) {
                                        fileItem.setReadable(getreadattr);
                                        fileItem.setWritable(getwriteattr);
                                    }
                                    fileItem.setAttributesLoaded(true);
                                    
                                    // For a depth-0 lookup the item is dropped when the response
                                    // status is 404, or when its only propstat carries 404; with
                                    // several propstat blocks a 404 applies only to the properties
                                    // in that block.
                                    if (isPropfindDepthZero) {
                                        // only return items that were found
                                        boolean success = true;
                                        if (responseStatus != null) {
                                            try {
                                                int propStatusCode =
                                                    parseStatusCode(responseStatus);
                                                success =
                                                    propStatusCode != 404;
                                            } catch (Throwable t) {
                                                // dont allow a bad header to disable capability
                                                if (log.isWarnEnabled()) {
                                                    log.warn(
                                                        "problem parsing status line!", t);
                                                }
                                            }
                                        }

                                        try {
                                            if (success && propstatCount == 1 &&
                                                propstatStatus != null) {
                                                if (parseStatusCode(propstatStatus) == 404) {
                                                    success = false;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            // dont allow a bad header to disable capability
                                            if (log.isWarnEnabled()) {
                                                log.warn(
                                                    "problem parsing status line!", t);
                                            }
                                        }


                                        if (success) {
                                            paths.add(fileItem);
                                        }
                                    } else {
                                        // only accept direct children of the base path
                                        if (fileItem.getParentPath().equals(
                                                basePath)) {
                                            fileItem.setParentPath(basePath);
                                            paths.add(fileItem);
                                        } else if (log.isDebugEnabled()) {
                                            log.debug("skipping: "
                                                    + fileItem.toString());
                                        }
                                    }
                                } // href==null
                            } else if (xmlParser.getName().equals("getcontentlength")) {
                                inGetContentSize = false;
                            } else if (xmlParser.getName().equals("getlastmodified")) {
                                inGetLastModified = false;
                            } else if (xmlParser.getName().equals("resourcetype")) {
                                inGetResourceType = false;
                            } else if (xmlParser.getName().equals("displayname")) {
                                inGetDisplayName = false;
                            } else if (xmlParser.getName().equals("href")) {
                                inHref = false;
                            } else if (xmlParser.getName().equals("status")) {
                                inStatus = false;
                            } else if (xmlParser.getName().equals("propstat")) {
                                inPropstat = false;
                            } else if (xmlParser.getName().equals("multistatus")) {
                                // Stops at the end of multistatus without waiting for
                                // END_DOCUMENT.
                                break loop;
                            } else if (inGetResourceType) {
                                if (xmlParser.getName().equals("collection")) {
                                    resourceType = "collection";
                                }
                            } else if (xmlParser.getName().equals("privilege")) {
                                inPrivilege = false;
                            }
                        }
                        break;
                    default :
                        break;
                }
                eventType = xmlParser.next();
            }

            if (log.isDebugEnabled()) {
                log.debug("file count: " + paths.size());
            }

            // Marks a normal finish so the finally block keeps the client open; the redirect and
            // 404 returns set it as well, while error paths leave it false and the client is
            // closed.
            closed = true;

            FileItem[] pathArray = new FileItem[paths.size()];

            paths.toArray(pathArray);
            return pathArray;

        } finally {
            if (!closed) {
                client.close();
            }
        }
    }

    /**
     * Returns the three characters after the first run of spaces as an int. Example: "HTTP/1.1 207
     * Multi-Status" gives 207, and "HTTP/1.1  404 x" with two spaces gives 404 because adjacent
     * spaces extend the run. A string with no space throws CopyException, and a non-numeric token
     * makes parseInt throw.
     */
    private int parseStatusCode(String responseStatus)
    throws CopyException {
        int ws = 0;
        int lastWs = 0;

        // the status code is the token after the first run of spaces
        for (int i = 0; i < responseStatus.length(); ++i) {
            if (responseStatus.charAt(i) == ' ') {
                if (lastWs != 0 && lastWs == i - 1) {
                    // found adjacent space
                    ++lastWs;
                } else {
                    ++ws;
                    lastWs = i;
                }
            } else if (ws == 1) {
                // parse the status 3 digit code.
                return Integer.parseInt(responseStatus.substring(i, i + 3));
            }
        }

        throw new CopyException(
                Messages.getInstance().getMessage(192),
                "Failed to parse status: " + responseStatus);
    }

    /**
     * Perform move or copy operation.
     */
    private void moveOrCopy(FileItem source, FileItem target, boolean move,
            ProgressMonitor progressMonitor)
    throws IOException, HttpException, CopyException, XmlPullParserException {
        // Sends MOVE or COPY from source to target with an absolute Destination and Overwrite F,
        // resends after 407 and 401, and fails on non-2xx. A 207 reply is parsed as in delete,
        // listing at most five failed members under the method name, as in "COPY failed:".
        HttpRequest request;

        final HttpClient client = this.httpClient;
        final String sourcePath = getUrl(source);

        if (move) {
            request = client.createRequest("MOVE", sourcePath);
        } else {
            request = client.createRequest("COPY", sourcePath);
        }
        addRequestHeaders(request);
        request.setHeader("Destination",
                      (getAttributes().get(
                      AttributeKeys.USE_SSL).equals("1") ?
                                    "https://" : "http://")
                              + getAttributes().get(AttributeKeys.HOST)
                              +":"+getAttributes().get(AttributeKeys.PORT)
                              + getUrl(
                             target));
        // F makes the server fail rather than replace an existing target.
        request.setHeader("Overwrite", "F");

        HttpResponse response = client.execute(request,
                progressMonitor);
        int statusCode = response.getStatusCode();

        if (statusCode == 407) {
            // proxy auth
            response = client.execute(request, progressMonitor);
            statusCode = response.getStatusCode();
        }

        if (statusCode == 401) {
            // auth
            response = client.execute(request,
                progressMonitor);
            statusCode = response.getStatusCode();
        }

        if (statusCode < 200 || statusCode >= 300) {
            throw new CopyException(
                    Messages.getInstance().getMessage(192),
                                    response.readBody());
        }

        if (log.isDebugEnabled()) {
            log.debug("status code " + statusCode);
        }

        if (statusCode != 207) {
            return;
        }

        // Multi-Status: collect the failed sub-resources
        xmlParser.setInput(response.getInputStream(), null);

        // Same cap of five listed failures as delete.
        final int ERRORLIMIT = 5;

        boolean truncated = false;
        Vector failures = new Vector();
        String href = null;
        String status = null;

        boolean inHref = false, inStatus = false;
        int eventType = xmlParser.getEventType();

loop:
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT :
                    break;

                case XmlPullParser.END_DOCUMENT :
                    break loop;

                case XmlPullParser.START_TAG :
                    if (xmlParser.getNamespace() != null
                            && xmlParser.getNamespace().equals("DAV:")) {

                        if (xmlParser.getName().equals("response")) {
                            href = null;
                            status = null;
                        } else if (xmlParser.getName().equals("href")) {
                            inHref = true;
                        } else if (xmlParser.getName().equals("status")) {
                            inStatus = true;
                        }
                    }
                    break;

                case XmlPullParser.TEXT :
                    if (inHref) {
                        href = xmlParser.getText();
                    } else if (inStatus) {
                        status = xmlParser.getText();
                    }
                    break;

                case XmlPullParser.END_TAG :
                    if (xmlParser.getNamespace() != null
                            && xmlParser.getNamespace().equals("DAV:")) {
                        if (xmlParser.getName().equals("response")) {
                            final int code = parseStatusCode(status);
                            if (code < 200 || code >= 300) {
                                if (failures.size() < ERRORLIMIT) {
                                    failures.add(href + " " + status);
                                } else {
                                    truncated = true;
                                }
                            }
                        } else if (xmlParser.getName().equals("href")) {
                            inHref = false;
                        } else if (xmlParser.getName().equals("status")) {
                            inStatus = false;
                        } else if (xmlParser.getName().equals("multistatus")) {
                            break loop;
                        }
                    }
                    break;
                default :
                    break;
            }
            eventType = xmlParser.next();
        }

        if (failures.size() > 0) {
            StringBuffer errBuf = new StringBuffer();
            // The message names the method that was sent, MOVE or COPY.
            errBuf.append(response.getRequest().getMethod());
            errBuf.append(" failed:\n");

            for (int i = 0; i < failures.size(); ++i) {
                errBuf.append(failures.get(i));
                errBuf.append("\n");
            }

            if (truncated) {
                errBuf.append("(Truncated, too many errors.)");
            }

            throw new IOException(errBuf.toString());
        }
    }

    /**
     * Writer-only instance used by the constructor to build the PROPFIND body: it gets default
     * attributes and no scheme, and only its serializer fields are used.
     */
    private WebDavStore()
    {
        super(new AttributeKeys(AttributeKeys.DEFAULTS));
        scheme = null;
    }

    /**
     * Finishes a pending start tag: raises depth, writes the namespace declarations added since
     * the tag opened, then ">" or " />". Without a pending tag it does nothing, so callers may
     * call it at any time.
     */
    private final void closeStartTag(boolean singleton)
      throws IOException
    {
        if (!pendingStartTag) return;
        depth++;
        pendingStartTag = false;
        if (hasChildren.length <= depth) {
          boolean[] newChildren = new boolean[depth + 4];
          System.arraycopy(hasChildren, 0, newChildren, 0, depth);
          hasChildren = newChildren;
        }
        // A new level inherits its parent's line-break choice.
        hasChildren[depth] = hasChildren[(depth - 1)];
        // Pairs from nsStarts[depth-1] up to nsStarts[depth] belong to this tag. Example: after
        // setPrefix("D", "DAV:") the range holds just that pair and writes xmlns:D="DAV:".
        for (int i = nsStarts[(depth - 1)]; i < nsStarts[depth]; i++) {
          this.writer.write(' ');
          this.writer.write("xmlns");
          if (!"".equals(this.nsPairs[(i * 2)])) {
            this.writer.write(':');
            this.writer.write(this.nsPairs[(i * 2)]);
          }
          else if ("".equals(getCurrentNamespace()) && 
            !"".equals(this.nsPairs[(i * 2 + 1)])) {
            // A default namespace declared on an element that is itself in no namespace would put
            // that element in the namespace, so it is refused.
            throw new IllegalStateException("Cannot set default namespace for elements in no namespace");
          }

          this.writer.write("=\"");
          writeEscaped(this.nsPairs[(i * 2 + 1)], '"');
          this.writer.write('"');
        }
        if (this.nsStarts.length <= this.depth + 1) {
          int[] newNsStarts = new int[this.depth + 8];
          System.arraycopy(this.nsStarts, 0, newNsStarts, 0, this.depth + 1);

          this.nsStarts = newNsStarts;
        }
        // The next level starts with the same pairs visible, so a child's own declarations are
        // appended after them.
        this.nsStarts[(this.depth + 1)] = this.nsStarts[this.depth];
        this.writer.write(singleton ? " />" : ">");
    }
    /**
     * Escapes text for element content when quote is -1, or for an attribute value delimited by
     * quote. Example: with quote '"', a"b becomes a&quot;b and a newline becomes &#10;, while in
     * content the newline is kept.
     */
    private final void writeEscaped(String data, int quote)
      throws IOException
    {
        for (int i = 0; i < data.length(); i++) {
          char ch = data.charAt(i);
          switch (ch) {
          case '<':
            this.writer.write("&lt;");
            break;
          case '>':
            this.writer.write("&gt;");
            break;
          case '&':
            this.writer.write("&amp;");
            break;
          case '\'':
          case '"':
            // The delimiting quote is escaped by name; the other quote character is written as is.
            if (ch == quote) this.writer.write(ch == '"' ? "&quot;" : "&apos;"); else
            if ((ch < ' ') || (ch == '@') || ((ch >= 127) && (!this.utf8Output)))
              this.writer.write("&#" + (int) ch + ";");
            else this.writer.write(ch); break;
          case '\r':
          case '\n':
          case '\t':
            if (quote == -1) this.writer.write(ch); else this.writer.write("&#" + (int) ch + ';');
            break;
          default:
            // Characters below space, '@', and anything from 127 up when the output is not UTF are
            // written as numeric references. For example, 'é' becomes "&#233;" when the encoding
            // is ISO-8859-1.
            if ((ch < ' ') || (ch == '@') || ((ch >= 127) && (!this.utf8Output)))
              this.writer.write("&#" + (int) ch + ";"); else
              this.writer.write(ch);
          }
        }
    }
      /**
       * Ends each still-open element using its stored namespace and name, innermost first, then
       * flushes.
       */
      public void endDocument()
        throws IOException
    {
        while (this.depth > 0) {
          endTag(this.elementNames[(this.depth * 3 - 3)], 
            this.elementNames[(this.depth * 3 - 1)]);
        }
        flush();
      }
      /**
       * Finds a prefix bound to namespace, searching the newest pairs first and skipping any
       * prefix redeclared later. generate allows the empty default prefix. If none fits and
       * createNew is set, a fresh "n" plus counter prefix not yet in the table is registered;
       * otherwise null is returned.
       */
      private final String getPrefix(String namespace, boolean generate, boolean createNew)
        throws IOException
      {
        for (int i = this.nsStarts[(this.depth + 1)] * 2 - 2; i >= 0; i -= 2) {
          if ((this.nsPairs[(i + 1)].equals(namespace)) && (
            (generate) || (!this.nsPairs[i].equals("")))) {
            String prefix = this.nsPairs[i];
            for (int j = i + 2; j < this.nsStarts[(this.depth + 1)] * 2; j++)
            {
              if (this.nsPairs[j].equals(prefix)) {
                prefix = null;
                break;
              }
            }
            if (prefix != null) return prefix; 
          }
        }
        if (!createNew) return null;

        String prefix;
        if (!"".equals(namespace)) {
          // generate a prefix that is not yet in use
          do {
            prefix = "n" + this.counter++;
            for (int i = this.nsStarts[(this.depth + 1)] * 2 - 2; i >= 0; i -= 2) {
              if (prefix.equals(this.nsPairs[i])) {
                prefix = null;
                break;
              }
            }
          } while (prefix == null);
        } else {
          prefix = "";
        }

        // setPrefix closes any pending start tag, so the flag is hidden during the call; the new
        // pair then lands on the tag being opened and is written when closeStartTag runs.
        boolean savedPendingStartTag = this.pendingStartTag;
        this.pendingStartTag = false;

        setPrefix(prefix, namespace);
        this.pendingStartTag = savedPendingStartTag;
        return prefix;
      }
      public void setPrefix(String prefix, String namespace)
        throws IOException
    {
        // A pending start tag is closed first, so a prefix set after startTag is declared on the
        // next child, not on that tag.
        closeStartTag(false);

        if (prefix == null) prefix = "";
        if (namespace == null) namespace = "";
        String defined = getPrefix(namespace, true, false);
        // Returns without adding a pair when the namespace already resolves to this prefix.
        if (prefix.equals(defined)) return;

        // newlen is twice the old pair count, the slot for the new prefix, and the count grows by
        // one. Example: after setOutput the count is 2, so setPrefix("D", "DAV:") fills slots 4
        // and 5 and makes the count 3.
        int newlen = this.nsStarts[(this.depth + 1)]++ << 1;
        if (this.nsPairs.length < newlen + 1) {
          String[] newNsPairs = new String[this.nsPairs.length + 16];
          System.arraycopy(this.nsPairs, 0, newNsPairs, 0, newlen);

          this.nsPairs = newNsPairs;
        }
        this.nsPairs[(newlen++)] = prefix;
        this.nsPairs[newlen] = namespace;
      }
          /**
           * Starts a new document on writer: two built-in pairs, the empty prefix for no namespace
           * and the xml prefix, are visible at depth 0, and depth, counter and utf8Output are
           * reset.
           */
          public void setOutput(Writer writer)
    {
            this.writer = writer;
            this.nsStarts[0] = (this.nsStarts[1] = 2);
            this.nsPairs[0] = "";
            this.nsPairs[1] = "";
            this.nsPairs[2] = "xml";
            this.nsPairs[3] = "http://www.w3.org/XML/1998/namespace";
            this.pendingStartTag = false;

          this.counter = 0;
          this.depth = 0;

          this.utf8Output = false;
      }
    /**
     * Wraps output in an OutputStreamWriter for encoding, or the platform default when encoding is
     * null; a null stream throws IllegalArgumentException. Names starting with "utf" in any case
     * turn on utf8Output.
     */
    public void setOutputStream(OutputStream output, String encoding)
      throws IOException
    {
          if (output == null) throw new IllegalArgumentException(); 
          setOutput(encoding == null ? new OutputStreamWriter(output) : 
            new OutputStreamWriter(output, encoding));

          this.encodingName = encoding;
          if ((encoding != null) && (encoding.toLowerCase().startsWith("utf")))
            this.utf8Output = true;
    }
    /**
     * Writes the XML declaration; a non-null encoding replaces the one from setOutputStream. The
     * constructor's call writes <?xml version='1.0' encoding='utf-8' ?>.
     */
    public void startDocument(String encoding, Boolean standalone)
      throws IOException
    {
          this.writer.write("<?xml version='1.0' ");

          if (encoding != null) {
            this.encodingName = encoding;
            if (encoding.toLowerCase().startsWith("utf"))
              this.utf8Output = true;
          }
          if (this.encodingName != null) {
            this.writer.write("encoding='");
            this.writer.write(this.encodingName);
            this.writer.write("' ");
          }
          if (standalone != null) {
            this.writer.write("standalone='");
            this.writer.write(standalone.booleanValue() ? "yes" : "no");
            this.writer.write("' ");
          }
          this.writer.write("?>");
      }
    /**
     * Opens an element: closes the parent's pending tag, optionally breaks the line, records
     * namespace, prefix and name at depth*3 and writes "<prefix:name". The tag stays pending, so
     * endTag can still make it empty.
     */
    public XmlSink startTag(String namespace, String name) throws IOException
    {
            closeStartTag(false);
            if (this.hasChildren[this.depth]) {
              this.writer.write("\r\n");
              for (int i = 0; i < this.depth; i++) this.writer.write("  ");
            }
            int pos = this.depth * 3;
            if (this.elementNames.length < pos + 3) {
              String[] newElementNames = new String[this.elementNames.length + 12];
              System.arraycopy(this.elementNames, 0, newElementNames, 0, pos);

              this.elementNames = newElementNames;
            }
            // A null namespace gets no prefix and is stored as null; any other namespace gets an
            // existing or newly generated prefix.
            String prefix = namespace == null ? "" : getPrefix(namespace, true, true);

            // An element in the empty namespace cannot sit under a default namespace declared at
            // this level.
            if ("".equals(namespace)) {
              for (int i = this.nsStarts[this.depth]; i < this.nsStarts[(this.depth + 1)]; i++) {
                if (("".equals(this.nsPairs[(i * 2)])) && (!"".equals(this.nsPairs[(i * 2 + 1)])))
                  throw new IllegalStateException("Cannot set default namespace for elements in no namespace");
              }
            }
            this.elementNames[(pos++)] = namespace;
            this.elementNames[(pos++)] = prefix;
            this.elementNames[pos] = name;
            this.writer.write('<');
            if (!"".equals(prefix)) {
              this.writer.write(prefix);
              this.writer.write(':');
            }
            this.writer.write(name);
            this.pendingStartTag = true;
            return this;
      }
    public void flush() throws IOException {
            closeStartTag(false);
            this.writer.flush();
    }
    /**
     * Checks the end against the stored start and writes it. A still-pending start tag was never
     * counted in depth, so depth drops only otherwise; a mismatched namespace or name throws
     * IllegalArgumentException.
     */
    public XmlSink endTag(String namespace, String name)    throws IOException    {

            if (!this.pendingStartTag)
            this.depth -= 1;
            if ((namespace == null && this.elementNames[(this.depth * 3)] != null)
              || (namespace != null && !namespace.equals(this.elementNames[(this.depth * 3)]))
              || !this.elementNames[(this.depth * 3 + 2)].equals(name))
            {
              throw new IllegalArgumentException("</{" + namespace
                       + "}" + name + "> does not match start");
            }

              // An element with no content is written as an empty tag; closeStartTag raises depth,
              // so it is lowered again.
              if (this.pendingStartTag) {
                closeStartTag(true);
                this.depth -= 1;
              } else {
                if (this.hasChildren[(this.depth + 1)]) {
                  this.writer.write("\r\n");
                  for (int i = 0; i < this.depth; i++) this.writer.write("  ");
                }
                this.writer.write("</");
                String prefix = this.elementNames[(this.depth * 3 + 1)];
                if (!"".equals(prefix)) {
                  this.writer.write(prefix);
                  this.writer.write(':');
                }
                this.writer.write(name);
                this.writer.write('>');
              }
              // Forgets the namespace pairs declared on the element just ended.
              this.nsStarts[(this.depth + 1)] = this.nsStarts[this.depth];

        return this;
      }
      /**
       * Namespace of the innermost open element, counting a pending start tag; null at top level.
       */
      public String getCurrentNamespace() {
        return getDepth() == 0 ? null : this.elementNames[(getDepth() * 3 - 3)];
      }
      /**
       * A pending start tag counts as one more level.
       */
      public int getDepth() {
        return this.pendingStartTag ? this.depth + 1 : this.depth;
      }
}
