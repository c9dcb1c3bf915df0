/*
 * Builds the form body for one call to an OCR HTTP endpoint and sends it with POST, handing the
 * response body to a caller-supplied function. The two create factories set the shared client and
 * address and build the body. They build it either as an api-key-only form, or from OCRParam as a
 * multipart upload or a URL-encoded form. The body is stored in the entity field, which post later
 * attaches to an HttpPost. setDebug can be chained before post to print the status and content
 * type. Non-200 statuses and I/O failures become OCRException.
 */
package com.quatenix.ocr.sdk;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Http Request Model
 */
public class OCRRequest {
    private CloseableHttpClient httpClient;
    private String serverAddr;
    /**
     * Request body built once by a create factory; post sends this same object on every call.
     */
    private HttpEntity entity;
    private boolean debug;

    /**
     * Private so that instances come only from the create factories, which always fill in
     * httpClient, serverAddr and entity.
     */
    private OCRRequest() {

    }

    /**
     * Create a request carrying only the api key
     * @param httpClient  HttpClient instance to communicate http with server
     * @param serverAddr  server address
     * @param apiKey  issued api key
     * @return  API request
     */
    public static OCRRequest create(CloseableHttpClient httpClient, String serverAddr, String apiKey) {
        OCRRequest request = new OCRRequest();

        request.httpClient = httpClient;
        request.serverAddr = serverAddr;

        // The body holds only the api_key field, URL-encoded as UTF-8.
        List<BasicNameValuePair> requestEntity = new ArrayList<BasicNameValuePair>();
        requestEntity.add(new BasicNameValuePair("api_key", apiKey));

        try {
            request.entity = new UrlEncodedFormEntity(requestEntity, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new OCRException();
        }

        return request;
    }

    /**
     * Create a request to perform OCR, as multipart upload or url encoded form
     * @param httpClient  HttpClient instance to communicate http with server
     * @param serverAddr  server address
     * @param apiKey  issued api key
     * @param param  OCR settings
     * @return  API request
     */
    public static OCRRequest create(CloseableHttpClient httpClient, String serverAddr, String apiKey, OCRParam param) {
        OCRRequest request = new OCRRequest();

        request.httpClient = httpClient;
        request.serverAddr = serverAddr;

        // Multipart upload is chosen only when no file id is given and the upload flag is set. For
        // example, fid "" with upload true sends the image bytes. A non-empty fid, or upload
        // false, sends only field values, where the server locates the image by path or fid.
        if (StringUtils.isEmpty(param.getFileId()) && param.isUpload())
            request.createMultipartForm(apiKey, param);
        else
            request.createUrlEncoded(apiKey, param);

        return request;
    }

    /**
     * Fills entity with a UTF-8 URL-encoded form. api_key, path, type, page_index, recog_form,
     * copy, crop, textout and skew are always present. The remaining fields are added only when
     * their parameter is set.
     */
    private void createUrlEncoded(String apiKey, OCRParam param) {
        List<BasicNameValuePair> requestEntity = new ArrayList<BasicNameValuePair>();
        requestEntity.add(new BasicNameValuePair("api_key", apiKey));
        requestEntity.add(new BasicNameValuePair("path", param.getImagePath()));

        // type is "page" only when the image path is empty and a file id exists, so an earlier
        // upload is referred to by fid. Any other combination is sent as "local", meaning a path
        // on the server.
        if (StringUtils.isEmpty(param.getImagePath()) && StringUtils.isNotEmpty(param.getFileId()))
            requestEntity.add(new BasicNameValuePair("type", "page"));
        else
            requestEntity.add(new BasicNameValuePair("type", "local"));

        // Integers and booleans become their decimal or "true"/"false" text, e.g. page index 2
        // becomes "2".
        requestEntity.add(new BasicNameValuePair("page_index", Integer.toString(param.getPageIndex())));
        requestEntity.add(new BasicNameValuePair("recog_form", Boolean.toString(param.isFormRecognition())));
        requestEntity.add(new BasicNameValuePair("copy", Boolean.toString(param.isCopy())));
        requestEntity.add(new BasicNameValuePair("crop", Boolean.toString(param.isCrop())));
        requestEntity.add(new BasicNameValuePair("textout", Boolean.toString(param.isTextOut())));

        // The chosen skew mode is sent only when skew is enabled; otherwise the literal "none" is
        // sent.
        if (param.isSkew())
            requestEntity.add(new BasicNameValuePair("skew", param.getSkewMode()));
        else
            requestEntity.add(new BasicNameValuePair("skew", "none"));

        if (param.getLangs() != null)
            requestEntity.add(new BasicNameValuePair("langs", param.getLangs()));

        if (param.getFileId() != null)
            requestEntity.add(new BasicNameValuePair("fid", param.getFileId()));

        if (param.getRegExp() != null)
            requestEntity.add(new BasicNameValuePair("pattern", param.getRegExp()));

        if (param.getBoxesType() != null)
            requestEntity.add(new BasicNameValuePair("boxes_type", param.getBoxesType()));

        if (param.getCoord() != Coord.NONE)
            requestEntity.add(new BasicNameValuePair("coord", param.getCoord().getValue()));

        // save_mask is requested whenever a non-empty pattern is given or form recognition is on.
        // mask_type is added only in that case, so a mask type set without either of those is
        // never sent.
        if (StringUtils.isNotEmpty(param.getRegExp()) || param.isFormRecognition()) {
            requestEntity.add(new BasicNameValuePair("save_mask", "true"));
            if (StringUtils.isNotEmpty(param.getMaskType()))
                requestEntity.add(new BasicNameValuePair("mask_type", param.getMaskType()));
        }

        if (StringUtils.isNotEmpty(param.getOutputFormat()))
            requestEntity.add(new BasicNameValuePair("output_format", param.getOutputFormat()));

        if (param.getRoiBox() != null)
            requestEntity.add(new BasicNameValuePair("bbox_roi", param.getRoiBox().getROIBoxString()));

        // remove is sent only when true, so its value is always "true" and absence means false.
        if (param.isRemove())
            requestEntity.add(new BasicNameValuePair("remove", Boolean.toString(param.isRemove())));

        // One basic_boxes pair is added per box, so the key repeats. For example, two boxes give
        // two basic_boxes fields in list order.
        if (param.getBasicBoxes() != null) {
            for (ROIBox box : param.getBasicBoxes())
                requestEntity.add(new BasicNameValuePair("basic_boxes", box.getROIBoxString()));
        }

        if (param.getAdvancedBoxes() != null) {
            for (ROIBox box : param.getAdvancedBoxes())
                requestEntity.add(new BasicNameValuePair("advanced_boxes", box.getROIBoxString()));
        }

        if (param.getFormIdList() != null)
            requestEntity.add(new BasicNameValuePair("form_id_list", param.getFormIdList()));

        try {
            entity = new UrlEncodedFormEntity(requestEntity, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 always supported
            throw new OCRException(ErrorCode.BAD_REQUEST.getCode());
        }
    }

    /**
     * Builds the same field set as createUrlEncoded, with type "upload" and resume "false", and
     * adds the image stream as a binary part. Browser-compatible mode with a UTF-8 charset keeps
     * non-ASCII file names and text readable.
     */
    private void createMultipartForm(String apiKey, OCRParam param) {
        // path and pattern carry an explicit UTF-8 content type because they may hold non-ASCII
        // text. The image part is sent as application/octet-stream under the parameter's file
        // name.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .setCharset(StandardCharsets.UTF_8)
                .addTextBody("api_key", apiKey)
                .addTextBody("path", param.getImagePath(), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"))
                .addTextBody("resume", "false")
                .addTextBody("type", "upload")
                .addTextBody("page_index", String.valueOf(param.getPageIndex()))
                .addTextBody("recog_form", String.valueOf(param.isFormRecognition()))
                .addTextBody("copy", String.valueOf(param.isCopy()))
                .addTextBody("crop", String.valueOf(param.isCrop()))
                .addTextBody("textout", String.valueOf(param.isTextOut()))
                .addBinaryBody("image", param.getImageStream(), ContentType.APPLICATION_OCTET_STREAM, param.getFileName());

        // The skew mode text is sent only when skew is enabled and a mode is set; every other case
        // sends "none".
        if (param.isSkew() && param.getSkewMode() != null) {
            if (param.getSkewMode() != null)
                builder.addTextBody("skew", param.getSkewMode());
            else
                builder.addTextBody("skew", "image");
        }
        else
            builder.addTextBody("skew", "none");

        if (param.getLangs() != null)
            builder.addTextBody("langs", param.getLangs());

        if (param.getFileId() != null)
            builder.addTextBody("fid", param.getFileId());

        if (param.getRegExp() != null)
            builder.addTextBody("pattern", param.getRegExp(), ContentType.MULTIPART_FORM_DATA.withCharset("UTF-8"));

        if (param.getBoxesType() != null)
            builder.addTextBody("boxes_type", param.getBoxesType());

        if (param.getCoord() != Coord.NONE)
            builder.addTextBody("coord", param.getCoord().getValue());

        if (StringUtils.isNotEmpty(param.getRegExp()) || param.isFormRecognition()) {
            builder.addTextBody("save_mask", "true");
            if (StringUtils.isNotEmpty(param.getMaskType()))
                builder.addTextBody("mask_type", param.getMaskType());
        }

        if (StringUtils.isNotEmpty(param.getOutputFormat()))
            builder.addTextBody("output_format", param.getOutputFormat());

        if (param.getRoiBox() != null)
            builder.addTextBody("bbox_roi", param.getRoiBox().getROIBoxString());

        if (param.isRemove())
            builder.addTextBody("remove", String.valueOf(param.isRemove()));

        if (param.getBasicBoxes() != null) {
            for (ROIBox box : param.getBasicBoxes())
                builder.addTextBody("basic_boxes", box.getROIBoxString());
        }

        if (param.getAdvancedBoxes() != null) {
            for (ROIBox box : param.getAdvancedBoxes())
                builder.addTextBody("advanced_boxes", box.getROIBoxString());
        }

        if (param.getFormIdList() != null) {
            builder.addTextBody("form_id_list", param.getFormIdList());
        }

        // The built multipart entity replaces entity and is what post sends.
        entity = builder.build();
    }

    /**
     * Perform API request
     * @param function  callback function when api is comunicated with server
     * @param <R>      result type
     * @return   result of the callback function
     */
    public<R> R post(Function<HttpEntity, R> function) {
        // Each call creates a new HttpPost to serverAddr carrying the entity built at creation.
        HttpPost httpPost = new HttpPost(serverAddr);
        httpPost.setEntity(entity);

        // The response is closed when this block exits, after function.apply returns. The callback
        // must therefore read the entity fully before returning; a returned stream would already
        // be closed.
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine()
                    .getStatusCode();

            // Only the first Content-Type header is used, and the value stays "" when the header
            // is absent; it is used only for debug output.
            Header[] contentTypeHeader = response.getHeaders("Content-Type");
            String contentType = "";
            if (contentTypeHeader != null && contentTypeHeader.length > 0)
                contentType = contentTypeHeader[0].getValue();

            if (debug) {
                System.out.println("[DEBUG] STATUS : ".concat(Integer.toString(statusCode)));
                System.out.println("[DEBUG] content-type : ".concat(contentType));
            }

            // Any status other than 200 raises OCRException with that status code, and the
            // callback is not called.
            if (statusCode != HttpStatus.SC_OK)
                throw new OCRException(statusCode);
            else
                return function.apply(response.getEntity());

        } catch (SocketTimeoutException e) {
            // This catch comes before the IOException one because SocketTimeoutException is a
            // subclass of it. Timeouts are thus reported with the TIMEOUT code, and other I/O
            // failures with COMMUNICATE_FAIL.
            throw new OCRException(ErrorCode.TIMEOUT.getCode(), e);
        } catch (IOException e) {
            throw new OCRException(ErrorCode.COMMUNICATE_FAIL.getCode(), e);
        }
    }

    /**
     * Set debug
     * @param debug debug flag
     * @return http request
     */
    public OCRRequest setDebug(boolean debug) {
        // Returns this so the call can be chained between create and post.
        this.debug = debug;

        return this;
    }
}
