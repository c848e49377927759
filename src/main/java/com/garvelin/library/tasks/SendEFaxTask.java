/*
 * Sends a PDF as a fax through a web fax service. doInBackground reads the file, Base64-encodes
 * it, fills the user's values and the encoded file into an XML request template, and posts the
 * result as a form over TLS 1.2. The XML reply is parsed with SAX by the inner handler, which
 * picks out the status code and description. onPostExecute reports success to the ApiListener only
 * when that code is 1; a missing file and each caught exception end as -1 and then onError.
 */
package com.garvelin.library.tasks;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garvelin.networking.ApiListener;
import com.garvelin.util.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SendEFaxTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Endpoint that the form-encoded request is posted to.
     */
    private static final String EFAX_URL = "https://secure.efaxdeveloper.com/EFax_WebFax.serv";

    /**
     * Placeholder tokens in the template. String.replace swaps every occurrence, so each token
     * must appear only where its value belongs.
     */
    private static final String CONFIRMATION_EMAIL = "FILLCONFIRMATIONEMAIL";
    private static final String RECIPIENT_NAME = "FILLRECIPIENTNAME";
    private static final String FAX_NUMBER = "FILLFAXNUMBER";
    private static final String FILE_CONTENTS = "FILLENCODEDFILE";
    /**
     * Inserted into the template as the file type, so the attached file is always declared a PDF.
     */
    private static final String FILE_TYPE = "pdf";

    private static final String GARVELIN_EFAX_ACCOUNT_ID = "YOUR_EFAX_ACCOUNT_ID";

    /**
     * Request body template. The transmission ID, resolution, priority and fax header are fixed,
     * and the disposition is set to go by email to the confirmation address.
     */
    private static final String EFAX_XML_FORMAT_STRING = "<?xml version=\"1.0\"?> " +
            "<OutboundRequest> " +
            " <AccessControl> " +
            "   <UserName>YOUR_EFAX_USERNAME</UserName> " +
            "   <Password>YOUR_EFAX_PASSWORD</Password> " +
            "  </AccessControl> " +
            "  <Transmission> " +
            "   <TransmissionControl> " +
            "    <TransmissionID>1000</TransmissionID> " +
            "    <Resolution>STANDARD</Resolution> " +
            "    <Priority>NORMAL</Priority> " +
            "    <SelfBusy>ENABLE</SelfBusy> " +
            "    <FaxHeader> " +
            "    \"@DATE1 @TIME3 @ROUTETO{50} @RCVRFAX Pg%%P/@TPAGES\" " +
            "   </FaxHeader> " +
            "  </TransmissionControl> " +
            "" +
            "   <DispositionControl> " +
            "   <DispositionURL></DispositionURL> " +
            "    <DispositionLevel>BOTH</DispositionLevel> " +
            "    <DispositionMethod>EMAIL</DispositionMethod> " +
            "    <DispositionEmails> " +
            "    <DispositionEmail> " +
            "      <DispositionRecipient></DispositionRecipient> " +
            "      <DispositionAddress>" + CONFIRMATION_EMAIL + "</DispositionAddress> " +
            "    </DispositionEmail> " +
            "    </DispositionEmails> " +
            "   </DispositionControl> " +
            "   <Recipients> " +
            "   <Recipient> " +
            "     <RecipientName>" + RECIPIENT_NAME + "</RecipientName> " +
            "     <RecipientCompany></RecipientCompany> " +
            "     <RecipientFax>" + FAX_NUMBER + "</RecipientFax> " +
            "   </Recipient> " +
            "   </Recipients> " +
            "   <Files> " +
            "   <File> " +
            "     <FileContents>" + FILE_CONTENTS + "</FileContents> " +
            "     <FileType>" + FILE_TYPE + "</FileType> " +
            "   </File> " +
            "   </Files> " +
            "  </Transmission> " +
            "</OutboundRequest>";

    /**
     * Per-fax values. The three strings are HTML-encoded before entering the template, and the
     * file is read only when the task runs.
     */
    private final File pdfFile;
    private final String recipientSender;
    private final String faxNumber;
    private final String confirmationEmail;
    private final ApiListener<String> apiListener;

    private final Logging logger;

    public SendEFaxTask(File pdfFile, String recipientSender, String faxNumber, String confirmationEmail, ApiListener<String> apiListener) {
        this.pdfFile = pdfFile;
        this.recipientSender = recipientSender;
        this.faxNumber = faxNumber;
        this.confirmationEmail = confirmationEmail;
        this.apiListener = apiListener;

        logger = Logging.getLogger(getClass().getSimpleName());
    }

    /**
     * Reads the whole file into memory in 8 KB chunks until read returns -1; the stream is closed
     * even on error, and an empty file gives an empty array.
     */
    private byte[] getBytesFromPDF() throws IOException {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(pdfFile)) {
            while (true) {
                int count = in.read(buffer);
                if (count == -1) {
                    break;
                }
                output.write(buffer, 0, count);
            }
        }
        return output.toByteArray();
    }

    /**
     * Collects the text of the element just closed. characters may arrive in several calls, so
     * they are appended to one builder that endElement reads and then clears; the text since the
     * previous end tag is trimmed and stored.
     */
    private class ResponseHandler extends DefaultHandler {
        private StringBuilder builder;

        private String statusDescription;
        /**
         * Stays 0 when the reply has no StatusCode element, and onPostExecute treats 0 as failure.
         */
        private int statusCode;

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // Element names are matched without regard to case.
            if (localName.equalsIgnoreCase("StatusDescription")) {
                statusDescription = builder.toString().trim();
            } else if (localName.equalsIgnoreCase("StatusCode")) {
                // Trimming removes the spaces and newlines around the number before parsing.
                statusCode = Integer.parseInt(builder.toString().trim());
            }
            // Cleared after every end tag, so the next element starts from an empty buffer.
            builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // The builder is created here, so the handler must be driven by a parser that calls
            // startDocument before any characters.
            builder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
        }

        // External entities in the response are never loaded
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
                throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusDescription() {
            return statusDescription;
        }
    }

    /**
     * Parses the whole reply, logs the status description at debug level and returns the status
     * code, which is 0 if none was found. Parser and read errors propagate to the catches in
     * doInBackground.
     */
    private int parseXmlResponse(InputStream is)
            throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Needed so localName is filled in endElement; otherwise it can be empty and no status
        // element would match.
        parserFactory.setNamespaceAware(true);
        SAXParser parser = null;
        parser = parserFactory.newSAXParser();
        ResponseHandler responseHandler = new ResponseHandler();

        parser.parse(is, responseHandler);

        Log.d("efax", "Status Description: "
                + responseHandler.getStatusDescription());

        return responseHandler.getStatusCode();
    }

    @Override
    protected void onPreExecute() {
        // Tells the listener on the main thread before the upload starts.
        apiListener.onPreExecute();
        super.onPreExecute();
    }

    @SuppressLint("NewApi")
    @Override
    protected Integer doInBackground(Void... params) {
        // With no file there is nothing to send; -1 leads to onError.
        if (pdfFile == null) {
            return -1;
        }

        try {
            // The DEFAULT flag wraps the Base64 text into lines, and those line breaks are
            // percent-encoded along with the rest below.
            String encodedBytes = Base64.encodeToString(getBytesFromPDF(), Base64.DEFAULT);
            // User values are escaped so they cannot alter the request XML
            String data = "id=" + GARVELIN_EFAX_ACCOUNT_ID + "&respond=XML" + "&xml=" + Uri.encode(EFAX_XML_FORMAT_STRING
                    .replace(CONFIRMATION_EMAIL, TextUtils.htmlEncode(confirmationEmail))
                    .replace(RECIPIENT_NAME, TextUtils.htmlEncode(recipientSender))
                    .replace(FAX_NUMBER, TextUtils.htmlEncode(faxNumber))
                    .replace(FILE_CONTENTS, encodedBytes));

            HttpPost httpPost = new HttpPost(EFAX_URL);
            // The body is the already-escaped form string; the matching form content type is set
            // on the request below.
            httpPost.setEntity(new StringEntity(data));

            // Built with no custom keys or trust settings; the socket factory below limits it to
            // one protocol.
            SSLContext sslContext = SSLContexts.custom().useTLS().build();

            // Only TLSv1.2 is offered. null keeps the default cipher suites, and the host name is
            // checked with the browser-compatible verifier.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                    sslContext,
                    new String[]{"TLSv1.2"},
                    null,
                    SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            // Closing the client after the reply is parsed releases its connections; the inner try
            // closes the response stream first.
            try (CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf).build()) {

                httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

                HttpResponse response = httpClient.execute(httpPost);

                HttpEntity entity = response.getEntity();
                try (InputStream stream = entity.getContent()) {
                    // Returning from inside both try blocks still closes the stream and then the
                    // client before the value leaves.
                    return parseXmlResponse(stream);
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.e("Error sending eFax", e);
        } catch (MalformedURLException e) {
            logger.e("Error sending eFax", e);
        } catch (IOException e) {
            logger.e("Error sending eFax", e);
        } catch (ParserConfigurationException e) {
            logger.e("Error sending eFax", e);
        } catch (SAXException e) {
            logger.e("Error sending eFax", e);
        } catch (NoSuchAlgorithmException e) {
            logger.e("Error sending eFax", e);
        } catch (KeyManagementException e) {
            logger.e("Error sending eFax", e);
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only status code 1 counts as success. Both -1 from a failed send and 0 from a reply
        // without a status lead to onError.
        if (result == 1) {
            apiListener.onSuccess("success");
        } else {
            apiListener.onError(new Exception("Error sending your eFax"));
        }
        super.onPostExecute(result);
    }
}
