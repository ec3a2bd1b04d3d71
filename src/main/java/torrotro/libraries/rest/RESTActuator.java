/*
 * Sends HTTP requests described by REST event data and reports each exchange as an actuation
 * summary. actuate picks out REST events and delegates to execute. execute reads the url, method,
 * headers, parameters, body and expected codes from the event, substitutes run-time values, builds
 * an HTTP/1.1 request, sends it and attaches the request, response and body artifacts. The result
 * becomes a failure when the status code is not expected or when an optional script validation
 * function returns false. Connection and I/O problems become errors on the summary.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.client.utils.URIBuilder;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.bprogram.Actuator;
import torrotro.reports.ActuationResult;
import torrotro.reports.ActuationSummary;
import torrotro.reports.LoggerArtifact;
import torrotro.runmodes.TestExecutionMode;
import torrotro.util.StringUtils;

public class RESTActuator implements Actuator {

	@Override
	public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
		if (RESTLibrary.isRestEvent(event)) {
			try {
				return Optional.of(execute(bp, event));
			} catch (ClassCastException | TorrotroException e) {
				return Optional.of(ActuationSummary.error(e));
			}
		}
		return Optional.empty();
	}

	/**
	 * Normalises a header or parameter map to a map from each name to its values. A String becomes
	 * a one-element list and a List is used as given, so {Accept: "json", ids: ["1","2"]} gives
	 * Accept→[json] and ids→[1,2]. Values of any other type are dropped.
	 */
	private static Map<String, List<String>> arrangeHttpFields(Object data, String field) throws TorrotroException {
		Map<String, List<String>> returnMap = new HashMap<>();

		try {
			Map<String, Object> dataMap = (Map<String, Object>) data;
			dataMap.forEach(
					(key, value) -> {
						if (value instanceof String) {
							returnMap.put(key, List.of((String) value));
						} else if (value instanceof List) {
							returnMap.put(key, ((List<String>) value));
						}
					}
							);
		} catch (ClassCastException e) {
			throw new TorrotroException("Error casting field " + field + ", it should be Map<String, String/List<String>> type.", e);
		}

		return returnMap;
	}

	@SneakyThrows
	public ActuationSummary execute(BProgram bp, BEvent event) throws TorrotroException {
		NativeObject data = (NativeObject) event.getData();

		// Get data
		String url = data.get("url").toString();
		String method = data.get("method").toString();
		Map<String, List<String>> headers = arrangeHttpFields(data.get("header"), "header");
		Map<String, List<String>> parameters = arrangeHttpFields(data.get("parameters"), "parameters");
		String body = Optional.ofNullable(data.get("body")).map(Object::toString).orElse(null);
		// Script numbers arrive as Double, so the status code is widened to double before the
		// contains check below.
		List<Double> expectedReturnCodes = (List<Double>) data.get("expectedReturnCodes");
		NativeFunction validateResponseFunction = data.get("validateResponseFunction") != null ? (NativeFunction) data.get("validateResponseFunction") : null;
		// Actuator logic
		ActuationSummary actuationSummary = ActuationSummary.success();

		Main.log.fine("URL: " + url);

		// The Rhino context is entered for the whole exchange because the validation function is
		// called with it, and try-with-resources exits it on every path.
		try(Context context = BPjs.enterRhinoContext()) {
			if(body != null){
				// Only the body is evaluated here; the url, method, parameter values and header
				// values are evaluated while the request is built.
				body = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(body);
			}

			HttpRequest httpsRequest = getHttpsRequest(url, method, parameters, headers, body);
			// Log Request
			actuationSummary.add(getHttpRequestArtifact(httpsRequest, body));
			// Send it
			HttpClient client = HttpClient.newHttpClient();
			Main.log.fine("Method: " + httpsRequest.method());
			Main.log.fine("Headers: " + StringUtils.mapToString(headers));
			if(body != null){
				Main.log.fine("Body: " + body);
			}
			HttpResponse<String> httpResponse = client.send(httpsRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

			// Log Response
			actuationSummary.add(getHttpResponseArtifact(httpResponse));
			actuationSummary.add(getResponseArtifact(httpResponse));

			String response = httpResponse.body();
			int returnCode = httpResponse.statusCode();
			Main.log.fine("Response code: " + returnCode);
			Main.log.fine("Response content: " + response);

			// Verify Response
			if (!expectedReturnCodes.contains((double) returnCode)) {
				actuationSummary.setResult(ActuationResult.fail(String.format("A REST call returned the unexpected response code.\nactual %d, expected: %s", returnCode, StringUtils.listToString(expectedReturnCodes))));
			} else if (response != null && validateResponseFunction != null) {
				Map<String, Object> responseMap = Map.of(
						"body", response,
						"code", returnCode,
						"headers", httpResponse.headers().map(),
						"version", getStringVersion(httpResponse.version()));
				Scriptable globalScope = bp.getGlobalScope();
				Object retVal = validateResponseFunction.call(context, globalScope, globalScope, new Object[]{responseMap, new RuntimeTool()});
				if (retVal instanceof Boolean && !(boolean) retVal) {
					actuationSummary.setResult(ActuationResult.fail("test function validation failed"));
				}
			}
		} catch (ConnectException ce) {
			actuationSummary.setResult(ActuationResult.error(ce, "Cannot connect to " + data.get("url").toString()));
		} catch (InterruptedException | IOException | URISyntaxException e) {
			actuationSummary.setResult(ActuationResult.error(e));
		}

		return actuationSummary;
	}

	/**
	 * Each parameter value is added separately, so ids→[1,2] yields ?ids=1&ids=2, and each header
	 * value is added as its own header. A null body becomes an empty body publisher.
	 */
	private HttpRequest getHttpsRequest(String url, String method, Map<String, List<String>> parameters, Map<String, List<String>> headers, String body) throws URISyntaxException {
		URIBuilder uriBuilder = new URIBuilder(TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(url));

		// build https request for the event given
		parameters.forEach((parameter, parameterValues) -> {
			parameterValues.forEach(value -> {
				uriBuilder.addParameter(parameter, TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(value));
			});
		});

		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(uriBuilder.build())
				.method(TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(method), body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));

		headers.forEach((header, parameterValues) -> {
			parameterValues.forEach(value -> {
				builder.header(header, TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues(value));
			});
		});

		// The request is pinned to HTTP/1.1 rather than leaving the version for the client to
		// negotiate.
		builder.version(HttpClient.Version.HTTP_1_1);

		// make and return request
		return builder.build();
	}


	private LoggerArtifact getHttpRequestArtifact(HttpRequest httpRequest, String body) throws IOException {
		StringBuilder sb = new StringBuilder();

		// The request line falls back to HTTP/1.1 when the request carries no version.
		sb.append(httpRequest.method()).append(" ").append(httpRequest.uri().toString()).append(" ").append(getStringVersion(httpRequest.version().orElse(HttpClient.Version.HTTP_1_1))).append("\n");
		httpRequest.headers().map().forEach((name, list) -> {
			sb.append(name).append(": ");
			list.forEach(
					header -> sb.append(header).append(", ")
					);
			// Removes the comma of the last ", " pair, so the values a and b give "a, b " with a
			// trailing space before the newline.
			sb.deleteCharAt(sb.length() - 2);
			sb.append("\n");
		});
		sb.append("\n").append(body == null ? "" : body);
		byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);

		return new LoggerArtifact("Request", content, "application/http");
	}

	private LoggerArtifact getHttpResponseArtifact(HttpResponse<String> httpResponse) throws IOException {
		StringBuilder httpResponseString = new StringBuilder();
		String firstLine = getStringVersion(httpResponse.version()) + " " + httpResponse.statusCode();
		httpResponseString.append(firstLine);
		httpResponseString.append("\n");
		// Entries with a null name are dropped before the headers are formatted the same way as in
		// the request artifact.
		Map<String, List<String>> headerFields = httpResponse.headers().map().entrySet().stream().filter(x -> x.getKey() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		headerFields.forEach((name, list) -> {
			httpResponseString.append(name).append(": ");
			list.forEach(
					header -> httpResponseString.append(header).append(", ")
					);
			httpResponseString.deleteCharAt(httpResponseString.length() - 2);
			httpResponseString.append("\n");
		});
		httpResponseString.append("\n").append(httpResponse.body());
		byte[] content = httpResponseString.toString().getBytes(StandardCharsets.UTF_8);

		return new LoggerArtifact("Response", content, "application/http");
	}

	private LoggerArtifact getResponseArtifact(HttpResponse<String> httpResponse) {
		String httpResponseString = httpResponse.body();
		byte[] content = httpResponseString.getBytes(StandardCharsets.UTF_8);

		// Uses the response's content-type as the artifact type, and falls back to
		// application/http when that header is absent.
		String mimeType = httpResponse.headers().firstValue("content-type").orElse("application/http");

		return new LoggerArtifact("Response Body", content, mimeType);
	}

	/**
	 * Turns the enum name into protocol text: HTTP_1_1 becomes HTTP/1.1, and HTTP_2 becomes HTTP/2
	 * because the second replace finds no underscore.
	 */
	private static String getStringVersion(HttpClient.Version version) {
		return version.name().replaceFirst("_", "/").replaceFirst("_", ".");
	}

	/**
	 * A new HttpClient is made for each request and no connection is kept in fields, so there is
	 * nothing to release here.
	 */
	@Override
	public void clean() {
	}

}
