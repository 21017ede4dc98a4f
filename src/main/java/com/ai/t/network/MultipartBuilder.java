/*
 * Turns a request builder's result into a multipart/form-data upload held wholly in memory. A
 * caller first sets one file or stream with setFile or setInputStream, then calls build. build
 * takes the built request and writes the file part, then each request parameter as a text field,
 * into an inner MultipartUtility. It then replaces the parameters with the finished byte body and
 * the matching headers. The parent's two plain body setters throw, and the file stream is opened
 * when set and closed by build.
 */
package com.ai.t.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

public class MultipartBuilder extends RestRequest.Builder {
    /**
     * Only its name is used, as the part's filename; the bytes come from _fileStream.
     */
    private File _file;
    private InputStream _fileStream;
    private String _fieldName;
    private String _fileContentType;

    @Override
    public RestRequest build() {
        RestRequest ret = super.build();

        try {
            MultipartUtility multipartUtility = new MultipartUtility();
            // Without a stream no file part is written, and the body holds only the form fields.
            if (_fileStream!=null) {
                multipartUtility.addFilePart(_fieldName, _fileStream, _fileContentType, _file!=null?_file.getName():null);
                _fileStream.close();
            }
            // Each parameter becomes a text part; keys and values must be Strings or the cast
            // throws ClassCastException.
            if (ret.getParams()!=null){
                for (Map.Entry entry: (Set<Map.Entry>) ret.getParams().entrySet()){
                    multipartUtility.addFormField((String) entry.getKey(), (String) entry.getValue());
                }
            }
            ret.addHeader("Accept-Charset", multipartUtility.getCharset());
            // The header must name the boundary that was written between the parts, so it is read
            // from the same utility that wrote them.
            ret.addHeader("Content-Type", "multipart/form-data; boundary=" + multipartUtility.getBoundary());
            ret.addHeader("Cache-Control", "no-cache");

            // Cleared so that the manager neither appends the parameters to the URL nor sends them
            // again as a form body; they already sit in the multipart body.
            ret.setParams(null);
            ret.setBody(multipartUtility.finish());
        } catch (IOException e) {
            // A request without its upload must not be sent.
            throw new RuntimeException(e);
        }

        return ret;
    }

    @Deprecated
    @Override
    public RestRequest.Builder setBodyStr(String bodyStr) {
        throw new UnsupportedOperationException("Use setInputStream or setFile instead");
    }

    @Deprecated
    @Override
    public RestRequest.Builder setBodyStream(InputStream bodyStream) {
        throw new UnsupportedOperationException("Use setInputStream or setFile instead");
    }

    /**
     * The file must exist and be readable, or FileNotFoundException is thrown after the field name
     * and content type were already stored.
     */
    public MultipartBuilder setFile(String fieldName, String contentType, File file) throws FileNotFoundException {
        _file = file;
        _fieldName = fieldName;
        _fileContentType = contentType;
        if (_fileContentType==null){
            // With no content type given, it is guessed from the file name's extension, e.g. a
            // name ending in .html gives text/html; an unknown extension gives null.
            _fileContentType = URLConnection.guessContentTypeFromName(file.getName());
        }
        // The stream is opened now, and read and closed in build(); one set earlier is closed here.
        if (_fileStream!=null) {
            try {
                _fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        _fileStream = new FileInputStream(file);
        return this;
    }

    /**
     * Form without a file name, so a missing content type is guessed from the stream's leading
     * bytes; unlike the four-argument form it returns nothing to chain on.
     */
    public void setInputStream(String fieldName, String contentType, InputStream stream) throws IOException {
        setInputStream(fieldName, null, contentType, stream);
    }

    /**
     * The stream is kept open and is read and closed by build; a file name given here only steers
     * the content-type guess and is not written into the part.
     */
    public MultipartBuilder setInputStream(String fieldName, String fileName, String contentType, InputStream fileStream) throws IOException {
        _fileContentType = contentType;
        _fieldName = fieldName;
        if (contentType==null){
            if (fileName!=null){
                _fileContentType = URLConnection.guessContentTypeFromName(fileName);
            }else{
                // guessContentTypeFromStream peeks at the leading bytes and resets the stream, so
                // it needs mark support to guess anything.
                _fileContentType = URLConnection.guessContentTypeFromStream(fileStream);
            }
        }
        _fileStream = fileStream;
        return this;
    }

    /**
     * Writes multipart parts through a UTF-8 PrintWriter into a byte buffer. Text goes through the
     * writer and file bytes go straight into the buffer, so the writer is flushed before any raw
     * write to keep the order.
     */
    class MultipartUtility{
        /**
         * Digits of the construction time in milliseconds; the same value goes into the
         * Content-Type header and every delimiter line.
         */
        private final String boundary;
        private static final String LINE_FEED = "\r\n";
        private String charset = "UTF-8";
        private ByteArrayOutputStream outputStream;
        private PrintWriter writer;

        /**
         * Starts an in-memory multipart/form-data body.
         */
        public MultipartUtility() {
            // creates a unique boundary based on time stamp
            boundary = "" + System.currentTimeMillis();

            outputStream = new ByteArrayOutputStream();
            // Autoflush acts only on println-style calls, not append, so every method flushes
            // explicitly.
            writer = new PrintWriter(new OutputStreamWriter(outputStream, java.nio.charset.Charset.forName(charset)), true);

        }

        /**
         * Adds a upload file section to the request
         * @param fieldName name attribute in <input type="file" name="..." />
         * @throws IOException
         */
        public void addFilePart(String fieldName, InputStream uploadStream, String contentType, String fileName)
                throws IOException {
            // Without a file name, the stream's hashCode in decimal is used as the filename.
            if (fileName==null) fileName = "" + uploadStream.hashCode();
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append(
                    "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: " + contentType).append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            // The empty line ends the part headers; the raw bytes follow right after it.
            writer.append(LINE_FEED);
            writer.flush();
            outputStream.flush();

            // Copies the stream 4096 bytes at a time until read returns -1; the stream is not
            // closed here, build closes it.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;

            while ((bytesRead = uploadStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();


            // Line break ending the file content, before the next delimiter or the closing one.
            writer.append(LINE_FEED);
        }

        /**
         * Writes one text part; the value goes through the UTF-8 writer, so it matches the charset
         * named in the part header.
         */
        public void addFormField(String name, String value) {
            writer.append("--" + boundary).append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value).append(LINE_FEED);
            writer.flush();
        }

        /**
         * Adds a header field to the request.
         * @param name - name of the header field
         * @param value - value of the header field
         */
        public void addHeaderField(String name, String value) {
            // Writes a bare header line into the body at the current position, outside any part
            // framing.
            writer.append(name + ": " + value);
            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * Writes the closing boundary and returns the complete body.
         * @return the bytes of the multipart body
         */
        public byte[] finish() {
            // The closing delimiter is the boundary followed by "--"; the last part already ends
            // with its line break. No part may be added after this call.
            writer.append("--" + boundary + "--").append(
                    LINE_FEED);
            writer.flush();

            byte[] out = outputStream.toByteArray();
            System.out.println(new String(out));

            return out;
        }

        public String getBoundary() {
            return boundary;
        }

        public String getCharset() {
            return charset;
        }
    }
}
