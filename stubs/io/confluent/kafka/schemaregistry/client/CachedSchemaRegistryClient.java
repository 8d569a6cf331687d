/*
 * Unlike Confluent's client, this stub ignores identityMapCapacity, caches only the schemas it
 * fetches by id and does so without a bound, and sends a request for every register, getId and
 * getVersion call; close only empties that cache.
 */
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.Schema;

/**
 * Small working replacement for Confluent's schema registry client (not served here): talks HTTP to the
 * registry at the given URL (SchemaRegistryServer here) and keeps the schemas it read by id.
 */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {

	private final String baseUrl;
	private final HttpClient http = HttpClient.newHttpClient();
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<Integer, ParsedSchema> schemasById = new ConcurrentHashMap<>();

	public CachedSchemaRegistryClient(String baseUrl, int identityMapCapacity) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
	}

	public SchemaMetadata registerWithResponse(String subject, ParsedSchema schema, boolean normalize) throws IOException {
		return call("POST", "/subjects/" + subject + "/versions", schema);
	}

	public SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException {
		return call("GET", "/subjects/" + subject + "/versions/latest", null);
	}

	@Override
	public int getId(String subject, ParsedSchema schema) throws IOException {
		return call("POST", "/subjects/" + subject, schema).getId();
	}

	@Override
	public int getVersion(String subject, ParsedSchema schema) throws IOException {
		return call("POST", "/subjects/" + subject, schema).getVersion();
	}

	@Override
	public ParsedSchema getSchemaById(int id) throws IOException {
		ParsedSchema schema = schemasById.get(id);
		if (schema == null) {
			schema = new AvroSchema(new Schema.Parser().parse(call("GET", "/schemas/ids/" + id, null).getSchema()));
			schemasById.put(id, schema);
		}
		return schema;
	}

	private SchemaMetadata call(String method, String path, ParsedSchema schema) throws IOException {
		HttpRequest.BodyPublisher body = schema == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(mapper.createObjectNode().put("schema", schema.toString()).toString());
		HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "application/json").method(method, body).build();
		HttpResponse<String> response;
		try {
			response = http.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		JsonNode answer = mapper.readTree(response.body());
		if (response.statusCode() != 200) {
			throw new IOException(answer.path("message").asText() + " (HTTP " + response.statusCode() + ")");
		}
		return new SchemaMetadata(answer.path("id").asInt(), answer.path("version").asInt(), answer.path("schema").asText());
	}

	@Override
	public void close() {
		schemasById.clear();
	}
}
