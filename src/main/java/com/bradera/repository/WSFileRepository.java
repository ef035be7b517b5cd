/*
 * Implements a file repository as a client of a remote HTTP service whose root URL, timeout and
 * default API key are fixed at construction. The metadata calls get, update, remove and query each
 * open an HttpURLConnection, POST a hand-built JSON body, read the whole reply as text and map it
 * through the lenient JSON field readers into FileRecord objects or a success flag. Uploads go
 * through a Jersey multipart client instead. An "errorMessage" in a reply, and failures in the
 * metadata and upload requests, surface as FileRepositoryException. Content is fetched separately:
 * getPath builds a GET URL from a record and an optional Parameter, and getStream opens it.
 */
package com.bradera.repository;

import com.owlike.genson.ext.jaxrs.GensonJaxRSFeature;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.impl.MultiPartWriter;
import com.bradera.framework.config.Config;
import com.bradera.framework.repository.FileRecord;
import com.bradera.framework.repository.FileRepository;
import com.bradera.framework.repository.FileRepositoryException;
import com.bradera.genson.Genson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic argument ties every interface method to the nested Parameter class, so callers pass
 * a per-call API key and download sizing through the same methods.
 */
public class WSFileRepository implements FileRepository<WSFileRepository.Parameter> {

    /**
     * Every use clones this instance first, because SimpleDateFormat keeps mutable parse state and
     * is not thread-safe; the shared field itself is never used to parse or format.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The constructor trims this and strips a trailing slash, so each endpoint can be appended as
     * "/file/...".
     */
    private String baseUrl = null;
    /**
     * Milliseconds, used as both connect and read timeout of the HttpURLConnection calls; the
     * constructor turns zero or negative values into 5000.
     */
    private int timeout = 0;
    /**
     * Fallback key used whenever a call's Parameter yields no key; the constructor turns null into
     * an empty string, so this is never null afterwards.
     */
    private String apiKey = null;

    public WSFileRepository(Config config) throws FileRepositoryException {
        // Reads the three settings from Config and delegates to the explicit constructor, which
        // does all validation and normalization.
        this(config.get("FileRepositoryWS"), config.get("FileRepositoryWSTimeout", 5000), config.get("FileRepositoryWSApiKey", ""));
    }

    public WSFileRepository(String baseUrl, int timeout, String apiKey) throws FileRepositoryException {
        this.baseUrl = baseUrl;
        this.timeout = timeout;
        this.apiKey = apiKey;

        // A missing or empty root URL is the only setting that makes construction fail; the
        // message lists the keys the Config constructor reads.
        if (this.baseUrl == null || this.baseUrl.isEmpty()) {
            throw new FileRepositoryException(
                    "FileRepositoryWS config not found: \r\n" +
                            "DefaultWSFileRepository needs the following configs: \r\n" +
                            "# FileRepositoryWS=http://files.example/rest \r\n" +
                            "# FileRepositoryWSTimeout=5000 \r\n" +
                            "# FileRepositoryWSApiKey=XXXX \r\n\r\n");
        }

        // Trimming happens first, then at most one trailing slash is removed: " svc/ " becomes
        // "svc", while "svc//" keeps one slash as "svc/".
        this.baseUrl = this.baseUrl.trim();
        if (this.baseUrl.charAt(this.baseUrl.length() - 1) == '/') {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
        }

        // Non-positive values become 5000 ms; with HttpURLConnection a timeout of 0 would mean no
        // limit.
        if (this.timeout <= 0) {
            this.timeout = 5000;
        }

        if (this.apiKey == null) {
            this.apiKey = "";
        }
    }

    /**
     * Returns null when the key holds JSON null, is absent, or cannot be read as a string, since
     * any lookup exception lands in the catch; callers therefore treat absent and null fields
     * alike.
     */
    private static String getString(JSONObject json, String name, String defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return null;
            } else {
                return json.getString(name);
            }
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Lenient flag reader: JSON null, a missing key or a non-boolean value all yield false, so
     * update and remove report false unless the reply carries a real true.
     */
    private static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return false;
            } else {
                return json.getBoolean(name);
            }
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Int counterpart of the readers above: null, missing or unreadable values read as 0, which is
     * how absent access levels and status reach FileRecord.
     */
    private static int getInt(JSONObject json, String name, int defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return 0;
            } else {
                return json.getInt(name);
            }
        } catch (Exception err) {
            return 0;
        }
    }

    /**
     * Unlike the scalar readers, this one returns the supplied default on null or failure, and
     * prints the stack trace when the lookup throws; callers pass a new empty array, so a reply
     * without "fileRecords" maps to no records.
     */
    private static JSONArray getJsonArray(JSONObject json, String name, JSONArray defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return defaultValue;
            } else {
                return json.getJSONArray(name);
            }
        } catch (Exception err) {
            err.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns null for a JSON null, a missing key or a value that is not an object.
     */
    private static JSONObject getJsonObject(JSONObject json, String name, JSONObject defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return null;
            } else {
                return json.getJSONObject(name);
            }
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Long reader used for file sizes; null, missing or unreadable values give 0.
     */
    private static long getLong(JSONObject json, String name, long defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return 0;
            } else {
                return json.getLong(name);
            }
        } catch (Exception err) {
            return 0;
        }
    }

    /**
     * Parses text in the dateFormat pattern into a Timestamp on a clone of the shared formatter;
     * JSON null, a missing key or text in another layout all give null. It is an instance method
     * because it needs the dateFormat field.
     */
    private Timestamp getTimestamp(JSONObject json, String name, Timestamp defaultValue) {
        try {
            if (json.get(name) == JSONObject.NULL) {
                return null;
            } else {
                return new Timestamp(((SimpleDateFormat) dateFormat.clone()).parse(json.getString(name)).getTime());
            }
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Looks up one record by id: POSTs {"fileRecord":{id,group,owner}} to /file/getRecord/ and
     * maps only the first element of the reply's "fileRecords" array. A null or empty id returns
     * null with no request, and an empty or absent array also gives null. The mapped record has no
     * path or original name set, unlike the one add returns.
     */
    @Override
    public FileRecord get(String fileId, String actionGroup, String actionUser, Parameter parameter) throws FileRepositoryException {
        FileRecord fileRecord = null;

        if (fileId == null || fileId.isEmpty())
            return null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.baseUrl + "/file/getRecord/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            // Output must be enabled before getOutputStream can be used to send the JSON body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();
            // Null action group or user are sent as empty strings, and every string passes through
            // JSONObject.quote, so a quote or backslash inside an id is escaped rather than
            // breaking the JSON.
            String actionGroupSafe = actionGroup == null ? "" : actionGroup;
            String actionUserSafe = actionUser == null ? "" : actionUser;
            os.write(("" +
                    "{" +
                    "\"fileRecord\":{" +
                    "\"id\":" + JSONObject.quote(fileId) + "," +
                    "\"group\":" + JSONObject.quote(actionGroupSafe) + "," +
                    "\"owner\":" + JSONObject.quote(actionUserSafe) +
                    "}" +
                    "}").getBytes("UTF-8"));
            // Closing the output completes the request body; the response is requested only after
            // this.
            os.flush();
            os.close();

            // For HTTP error statuses getInputStream throws an IOException, which the catch below
            // wraps. On success the body is read line by line and joined without separators, which
            // leaves the JSON intact because line breaks in JSON are only whitespace.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String result = "";
            String lineContent = "";
            while ((lineContent = in.readLine()) != null)
                result += lineContent;

            in.close();
            JSONObject json = new JSONObject(result);
            String errorMessage = getString(json, "errorMessage", null);
            // Any non-null message, even an empty one, counts as failure. The exception thrown
            // here is itself caught below and wrapped once more in a FileRepositoryException.
            if (errorMessage != null) {
                throw new FileRepositoryException(getString(json, "errorMessage", null));
            } else {
                JSONArray jsonFileRecords = getJsonArray(json, "fileRecords", new JSONArray());
                // Only index 0 is read; any further records in the reply are ignored.
                if (jsonFileRecords.length() > 0) {
                    JSONObject jsonFileRecord = (JSONObject) jsonFileRecords.get(0);
                    fileRecord = new FileRecord();
                    fileRecord.setId(getString(jsonFileRecord, "id", null));
                    fileRecord.setExt(getString(jsonFileRecord, "ext", null));
                    fileRecord.setSize(getLong(jsonFileRecord, "size", 0));
                    fileRecord.setReferenceId(getString(jsonFileRecord, "referenceId", null));
                    fileRecord.setPublicAccess(getInt(jsonFileRecord, "publicAccess", 0));
                    fileRecord.setGroupAccess(getInt(jsonFileRecord, "groupAccess", 0));
                    fileRecord.setPrivateAccess(getInt(jsonFileRecord, "privateAccess", 0));
                    fileRecord.setOwner(getString(jsonFileRecord, "owner", null));
                    fileRecord.setGroup(getString(jsonFileRecord, "group", null));
                    // Timestamps that do not match dateFormat become null rather than failing the
                    // whole lookup.
                    fileRecord.setEffectStart(getTimestamp(jsonFileRecord, "effectStart", null));
                    fileRecord.setEffectEnd(getTimestamp(jsonFileRecord, "effectEnd", null));
                    fileRecord.setStatus(getInt(jsonFileRecord, "status", 0));
                    fileRecord.setModifiedDateTime(getTimestamp(jsonFileRecord, "modifiedDateTime", null));
                    fileRecord.setModifiedBy(getString(jsonFileRecord, "modifiedBy", null));
                }
            }
        } catch (Exception err) {
            throw new FileRepositoryException(err);
        } finally {
            // disconnect runs on success and failure alike, after the reply has been fully read.
            if (conn != null)
                conn.disconnect();
        }


        return fileRecord;
    }

    /**
     * Composes getPath and openStream: a null record gives a null path, which openStream turns
     * into a null stream without any request.
     */
    @Override
    public InputStream getStream(FileRecord fileRecord, String actionGroup, String actionUser, Parameter parameter) throws FileRepositoryException {
        return openStream(getPath(fileRecord, actionGroup, actionUser, parameter));
    }

    /**
     * Opens a GET on the given URL and returns the live response stream when the server answers
     * 200; any other status gives null. A null or empty URL returns null with no connection.
     */
    private InputStream openStream(String url) throws FileRepositoryException {
        if (url == null || url.isEmpty())
            return null;

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL urlFile = new URL(url);
            conn = (HttpURLConnection) urlFile.openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // getResponseCode sends the request; assigning in marks that the stream now belongs to
            // the caller, which the finally block checks before disconnecting.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                return in = conn.getInputStream();
            else
                return null;
        } catch (Exception err) {
            throw new FileRepositoryException(err);
        } finally {
            // the caller still reads from the stream and closes it, so the connection is only closed here without one
            if (conn != null && in == null)
                conn.disconnect();
        }
    }

    /**
     * Builds the download URL without contacting the server. Only a positive width and height and
     * a non-empty scale type, group and owner are appended, in that order. Example: root "svc", id
     * "f1", width 200, height 0, scale type null, group "g", user null gives
     * "svc/file/get/?fileid=f1&width=200&group=g".
     */
    @Override
    public String getPath(FileRecord fileRecord, String actionGroup, String actionUser, Parameter parameter) throws FileRepositoryException {
        if (fileRecord == null)
            return null;

        int width = 0;
        int height = 0;
        String scaleType = null;
        // Without a Parameter no sizing options are added to the URL.
        if (parameter != null) {
            width = parameter.getWidth();
            height = parameter.getHeight();
            scaleType = parameter.getScaleType();
        }

        return this.baseUrl + "/file/get/?fileid=" + fileRecord.getId() +
                (width > 0 ? "&width=" + width : "") +
                (height > 0 ? "&height=" + height : "") +
                (scaleType == null || scaleType.isEmpty() ? "" : "&scaletype=" + scaleType) +
                (actionGroup == null || actionGroup.isEmpty() ? "" : "&group=" + actionGroup) +
                (actionUser == null || actionUser.isEmpty() ? "" : "&owner=" + actionUser);
    }

    /**
     * Uploads a stream as a multipart form to /file/put/: metadata as text parts, the content as
     * an octet-stream part named "content". A null stream returns null with no request. On success
     * it returns the server's record, which, unlike get and query, also carries path and original
     * name. The stream is not closed here; the File overload closes its own.
     */
    @Override
    public FileRecord add(InputStream inputStream, String fileName, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, Parameter parameter) throws FileRepositoryException {
        if (inputStream == null)
            return null;

        // A key set in the Parameter wins; Parameter.getApiKey yields null for an empty key, so an
        // empty per-call key falls back to the repository default.
        String apiKey = null;
        if (parameter != null)
            apiKey = parameter.getApiKey();
        if (apiKey == null) {
            apiKey = this.apiKey;
        }

        FileRecord fileRecord = null;
        Client client = null;

        try {
            // MultiPartWriter must be registered, or the client has no writer for
            // FormDataMultiPart bodies.
            ClientConfig cc = new DefaultClientConfig();
            cc.getClasses().add(MultiPartWriter.class);
            cc.getSingletons().add(new GensonJaxRSFeature().disable()); // genson's JSON reader would take String too
            // A new client is created for each upload and destroyed in the finally block, so no
            // client state is shared between calls.
            client = Client.create(cc);
            WebResource webResource = client.resource(this.baseUrl + "/file/put/");

            FormDataMultiPart multiPart = new FormDataMultiPart();
            // Every field is sent even when empty: null strings become "" and ints are sent as
            // decimal text, e.g. publicAccess 2 becomes the part "2".
            multiPart.field("apiKey", apiKey == null ? "" : apiKey);
            multiPart.field("filename", fileName == null ? "" : fileName);
            multiPart.field("referenceId", referenceId == null ? "" : referenceId);
            multiPart.field("publicAccess", "" + publicAccess);
            multiPart.field("groupAccess", "" + groupAccess);
            multiPart.field("privateAccess", "" + privateAccess);
            multiPart.field("owner", owner == null ? "" : owner);
            multiPart.field("group", group == null ? "" : group);
            // Dates are formatted on a clone of the shared pattern; a null date sends an empty
            // string.
            multiPart.field("effectStart", effectStart == null ? "" : ((SimpleDateFormat) this.dateFormat.clone()).format(effectStart));
            multiPart.field("effectEnd", effectEnd == null ? "" : ((SimpleDateFormat) this.dateFormat.clone()).format(effectEnd));
            multiPart.field("status", status + "");
            multiPart.field("actionUser", actionUser == null ? "" : actionUser);
            // An absent Parameter sends an empty string; otherwise Genson.toJson's rendering of it
            // is sent.
            multiPart.field("parameter", parameter == null ? "" : Genson.toJson(parameter));

            // The content part is added after all text fields, so it follows the metadata in the
            // form.
            FormDataBodyPart fdp = new FormDataBodyPart("content", inputStream, MediaType.APPLICATION_OCTET_STREAM_TYPE);
            multiPart.bodyPart(fdp);

            ClientResponse clientResponse = webResource.type("multipart/form-data").post(ClientResponse.class, multiPart);
            // A non-200 status closes the response before throwing; the catch below then prints
            // and rewraps that exception.
            if (clientResponse.getStatus() != HttpURLConnection.HTTP_OK) {
                clientResponse.close();
                throw new FileRepositoryException("HTTP status: " + clientResponse.getStatus() + " Error", null);
            } else {
                clientResponse.getEntityTag();
                // Reads the whole reply body as text for JSON parsing.
                String result = clientResponse.getEntity(String.class);

                JSONObject json = new JSONObject(result);
                String errorMessage = getString(json, "errorMessage", null);
                if (errorMessage != null) {
                    throw new FileRepositoryException(getString(json, "errorMessage", null));
                } else {
                    // The upload reply carries a single "fileRecord" object, not the "fileRecords"
                    // array of get and query.
                    JSONObject jsonFileRecord = getJsonObject(json, "fileRecord", null);

                    fileRecord = new FileRecord();
                    fileRecord.setId(getString(jsonFileRecord, "id", null));
                    // path and orgName are read with the strict JSONObject.getString, so a reply
                    // missing either throws JSONException, which ends up as a
                    // FileRepositoryException; the other fields use the lenient readers.
                    fileRecord.setPath(jsonFileRecord.getString("path"));
                    fileRecord.setOrgName(jsonFileRecord.getString("orgName"));
                    fileRecord.setExt(getString(jsonFileRecord, "ext", null));
                    fileRecord.setSize(getLong(jsonFileRecord, "size", 0));
                    fileRecord.setReferenceId(getString(jsonFileRecord, "referenceId", null));
                    fileRecord.setPublicAccess(getInt(jsonFileRecord, "publicAccess", 0));
                    fileRecord.setGroupAccess(getInt(jsonFileRecord, "groupAccess", 0));
                    fileRecord.setPrivateAccess(getInt(jsonFileRecord, "privateAccess", 0));
                    fileRecord.setOwner(getString(jsonFileRecord, "owner", null));
                    fileRecord.setGroup(getString(jsonFileRecord, "group", null));
                    fileRecord.setEffectStart(getTimestamp(jsonFileRecord, "effectStart", null));
                    fileRecord.setEffectEnd(getTimestamp(jsonFileRecord, "effectEnd", null));
                    fileRecord.setStatus(getInt(jsonFileRecord, "status", 0));
                    fileRecord.setModifiedDateTime(getTimestamp(jsonFileRecord, "modifiedDateTime", null));
                    fileRecord.setModifiedBy(getString(jsonFileRecord, "modifiedBy", null));
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            throw new FileRepositoryException(err);
        } finally {
            // The client is destroyed whether the upload succeeded or failed.
            if (client != null)
                client.destroy();
        }

        return fileRecord;
    }

    /**
     * Opens the file, uploads it under its own name through the stream overload, and closes the
     * stream afterwards, ignoring close errors. Any failure, including a missing file, becomes a
     * FileRepositoryException carrying the original message.
     */
    @Override
    public FileRecord add(File file, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, Parameter parameter) throws FileRepositoryException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return add(inputStream, file.getName(), referenceId, publicAccess, groupAccess, privateAccess, owner, group, effectStart, effectEnd, status, actionUser, parameter);
        } catch (Exception err) {
            throw new FileRepositoryException(err.getMessage(), err.fillInStackTrace());
        } finally {
            try {
                inputStream.close();
            } catch (Exception err2) {
            }
        }
    }

    /**
     * Treats the string as a file system path and delegates to the File overload, so the uploaded
     * name is the last path element.
     */
    @Override
    public FileRecord add(String fileName, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionUser, Parameter parameter) throws FileRepositoryException {
        File file = new File(fileName);
        return add(file, referenceId, publicAccess, groupAccess, privateAccess, owner, group, effectStart, effectEnd, status, actionUser, parameter);
    }

    /**
     * Sends changed metadata for one file to /file/update/ and returns the reply's "success" flag.
     * A null or empty id returns false with no request. Unlike the upload form, the dates are
     * named startDate and endDate, and access levels and status are sent as JSON strings, e.g.
     * "publicAccess":"1".
     */
    @Override
    public boolean update(String fileId, String referenceId, int publicAccess, int groupAccess, int privateAccess, String owner, String group, Date effectStart, Date effectEnd, int status, String actionGroup, String actionUser, Parameter parameter) throws FileRepositoryException {
        if (fileId == null || fileId.isEmpty())
            return false;

        HttpURLConnection conn = null;
        String apiKey = null;
        if (parameter != null)
            apiKey = parameter.getApiKey();
        if (apiKey == null) {
            apiKey = this.apiKey;
        }
        try {
            URL url = new URL(this.baseUrl + "/file/update/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();
            // Dates are converted to Timestamp, serialized by Genson and inserted unquoted as raw
            // JSON text; a null date concatenates as the literal null, giving "startDate":null.
            String startDateSafe = effectStart == null ? null : Genson.get().serialize(new Timestamp(effectStart.getTime()));
            String endDateSafe = effectEnd == null ? null : Genson.get().serialize(new Timestamp(effectEnd.getTime()));
            String referenceIdSafe = referenceId == null ? "" : referenceId;
            String ownerSafe = owner == null ? "" : owner;
            String groupSafe = group == null ? "" : group;
            String actionGroupSafe = actionGroup == null ? "" : actionGroup;
            String actionUserSafe = actionUser == null ? "" : actionUser;
            String apiKeySafe = apiKey == null ? "" : apiKey;
            os.write(("" +
                    "{" +
                    "\"apiKey\":" + JSONObject.quote(apiKeySafe) + "," +
                    "\"fileId\":" + JSONObject.quote(fileId) + "," +
                    "\"referenceId\":" + JSONObject.quote(referenceIdSafe) + "," +
                    "\"publicAccess\":\"" + publicAccess + "\"," +
                    "\"groupAccess\":\"" + groupAccess + "\"," +
                    "\"privateAccess\":\"" + privateAccess + "\"," +
                    "\"owner\":" + JSONObject.quote(ownerSafe) + "," +
                    "\"group\":" + JSONObject.quote(groupSafe) + "," +
                    "\"startDate\":" + startDateSafe + "," +
                    "\"endDate\":" + endDateSafe + "," +
                    "\"status\":\"" + status + "\"," +
                    "\"actionGroup\":" + JSONObject.quote(actionGroupSafe) + "," +
                    "\"actionUser\":" + JSONObject.quote(actionUserSafe) +
                    "}").getBytes("UTF-8"));
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String result = "";
            String lineContent = "";
            while ((lineContent = in.readLine()) != null)
                result += lineContent;

            in.close();

            JSONObject json = new JSONObject(result);
            String errorMessage = getString(json, "errorMessage", null);
            if (errorMessage != null) {
                throw new FileRepositoryException(getString(json, "errorMessage", null));
            } else {
                // A missing or non-boolean success field reads as false.
                return getBoolean(json, "success", false);
            }
        } catch (Exception err) {
            throw new FileRepositoryException(err);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Deletes a file on the server by the record's id through /file/remove/ and returns the
     * reply's success flag; a null record returns false with no request. Only the id is taken from
     * the record.
     */
    @Override
    public boolean remove(FileRecord fileRecord, String actionGroup, String actionUser, Parameter parameter) throws FileRepositoryException {
        if (fileRecord == null)
            return false;

        String apiKey = null;
        if (parameter != null)
            apiKey = parameter.getApiKey();
        if (apiKey == null) {
            apiKey = this.apiKey;
        }

        HttpURLConnection conn = null;

        try {
            URL url = new URL(this.baseUrl + "/file/remove/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();
            String actionGroupSafe = actionGroup == null ? "" : actionGroup;
            String actionUserSafe = actionUser == null ? "" : actionUser;
            String apiKeySafe = apiKey == null ? "" : apiKey;

            os.write(("" +
                    "{" +
                    "\"apiKey\":" + JSONObject.quote(apiKeySafe) + "," +
                    "\"fileId\":" + JSONObject.quote(String.valueOf(fileRecord.getId())) + "," +
                    "\"actionGroup\":" + JSONObject.quote(actionGroupSafe) + "," +
                    "\"actionUser\":" + JSONObject.quote(actionUserSafe) +
                    "}").getBytes("UTF-8"));
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String result = "";
            String lineContent = "";
            while ((lineContent = in.readLine()) != null)
                result += lineContent;

            in.close();

            JSONObject json = new JSONObject(result);
            String errorMessage = getString(json, "errorMessage", null);
            if (errorMessage != null) {
                throw new FileRepositoryException(getString(json, "errorMessage", null));
            } else {
                return getBoolean(json, "success", false);
            }
        } catch (Exception err) {
            throw new FileRepositoryException(err);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Searches records by reference id, owner, group, effect start and status through /file/query/
     * and returns every record in the reply's "fileRecords" array, in reply order; an absent array
     * gives an empty list.
     */
    @Override
    public List<FileRecord> query(String referenceId, String owner, String group, Date effectStart, int status, String orderByName, String order, Parameter parameter) throws FileRepositoryException {
        HttpURLConnection conn = null;
        String apiKey = null;
        if (parameter != null)
            apiKey = parameter.getApiKey();
        if (apiKey == null) {
            apiKey = this.apiKey;
        }

        try {
            URL url = new URL(this.baseUrl + "/file/query/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(this.timeout);
            conn.setReadTimeout(this.timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();

            // Same date handling as update: Genson text inserted raw, or JSON null when no start
            // date is given.
            String startDateSafe = effectStart == null ? null : Genson.get().serialize(new Timestamp(effectStart.getTime()));
            String ownerSafe = owner == null ? "" : owner;
            String groupSafe = group == null ? "" : group;

            os.write(("" +
                    "{" +
                    "\"apiKey\":" + JSONObject.quote(String.valueOf(apiKey)) + "," +
                    "\"fileRecord\":{" +
                    "\"referenceId\":" + JSONObject.quote(referenceId == null ? "" : referenceId) + "," +
                    "\"group\":" + JSONObject.quote(groupSafe) + "," +
                    "\"owner\":" + JSONObject.quote(ownerSafe) + "," +
                    "\"effectStart\":" + startDateSafe + "," +
                    "\"status\":\"" + status + "\"" +
                    "}" +
                    "}").getBytes("UTF-8"));
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String result = "";
            String lineContent = "";
            while ((lineContent = in.readLine()) != null)
                result += lineContent;

            in.close();
            JSONObject json = new JSONObject(result);
            String errorMessage = getString(json, "errorMessage", null);
            if (errorMessage != null) {
                throw new FileRepositoryException(getString(json, "errorMessage", null));
            } else {
                JSONArray jsonFileRecords = getJsonArray(json, "fileRecords", new JSONArray());
                List<FileRecord> fileRecords = new ArrayList<FileRecord>();
                for (int i = 0; i < jsonFileRecords.length(); i++) {
                    // Each element is cast to JSONObject and mapped with the same fields as get,
                    // without path or original name.
                    JSONObject jsonFileRecord = (JSONObject) jsonFileRecords.get(i);
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.setId(getString(jsonFileRecord, "id", null));
                    fileRecord.setExt(getString(jsonFileRecord, "ext", null));
                    fileRecord.setSize(getLong(jsonFileRecord, "size", 0));
                    fileRecord.setReferenceId(getString(jsonFileRecord, "referenceId", null));
                    fileRecord.setPublicAccess(getInt(jsonFileRecord, "publicAccess", 0));
                    fileRecord.setGroupAccess(getInt(jsonFileRecord, "groupAccess", 0));
                    fileRecord.setPrivateAccess(getInt(jsonFileRecord, "privateAccess", 0));
                    fileRecord.setOwner(getString(jsonFileRecord, "owner", null));
                    fileRecord.setGroup(getString(jsonFileRecord, "group", null));
                    fileRecord.setEffectStart(getTimestamp(jsonFileRecord, "effectStart", null));
                    fileRecord.setEffectEnd(getTimestamp(jsonFileRecord, "effectEnd", null));
                    fileRecord.setStatus(getInt(jsonFileRecord, "status", 0));
                    fileRecord.setModifiedDateTime(getTimestamp(jsonFileRecord, "modifiedDateTime", null));
                    fileRecord.setModifiedBy(getString(jsonFileRecord, "modifiedBy", null));
                    fileRecords.add(fileRecord);
                }
                return fileRecords;
            }
        } catch (Exception err) {
            throw new FileRepositoryException(err);
        } finally {
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Per-call options: the API key overrides the repository default for add, update, remove and
     * query, while width, height and scale type shape the download URL built by getPath; add also
     * sends the whole object with an upload.
     */
    public static class Parameter implements FileRepository.Parameter {
        private String apiKey = null;
        private int width = 0;
        private int height = 0;
        private String scaleType = null;

        /**
         * The chained constructors default width and height to 0 and scale type to null, which
         * getPath treats as not requested.
         */
        public Parameter(String apiKey) {
            this(apiKey, 0, 0);
        }

        public Parameter(String apiKey, int width, int height) {
            this(apiKey, width, height, null);
        }

        public Parameter(String apiKey, int width, int height, String scaleType) {
            setApiKey(apiKey);
            setWidth(width);
            setHeight(height);
            setScaleType(scaleType);
        }

        public void setApiKey(String value) {
            this.apiKey = value;
        }

        /**
         * Turns an empty key into null so callers fall back to the repository key instead of
         * sending an empty one.
         */
        public String getApiKey() {
            if (this.apiKey == null || this.apiKey.isEmpty())
                return null;
            else
                return this.apiKey;
        }

        public int getWidth() {
            return this.width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return this.height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getScaleType() {
            return this.scaleType;
        }

        public void setScaleType(String scaleType) {
            this.scaleType = scaleType;
        }
    }
}
