/*
 * Unlike Confluent's Schema Registry, which keeps schemas in a Kafka topic, this stub holds them
 * only in memory, parses every POST body as an Avro schema, and answers any GET under
 * /subjects/{subject} with the latest version, whatever version number the path names.
 */
package io.confluent.kafka.schemaregistry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * Stand-in for a schema registry server (Confluent's is not served here), in memory: keeps Avro schemas per
 * subject, gives one id to one schema and numbers the versions of each subject.
 * POST /subjects/{subject}/versions registers, POST /subjects/{subject} looks a schema up,
 * GET /subjects/{subject}/versions/latest and GET /schemas/ids/{id} read.
 */
public class SchemaRegistryServer {

	private final ObjectMapper mapper = new ObjectMapper();
	private final List<String> schemas = new ArrayList<>(); // by id - 1
	private final Map<String, List<Integer>> subjects = new HashMap<>(); // schema ids by version - 1

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Schema registry stand-in listening on localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new SchemaRegistryServer()::handle);
		server.start();
		return server;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		ObjectNode answer = mapper.createObjectNode();
		int status = 200;
		try {
			String schema = exchange.getRequestMethod().equals("POST")
					? new Schema.Parser().parse(mapper.readTree(exchange.getRequestBody()).path("schema").asText()).toString()
					: null;
			if (path.length == 3 && path[0].equals("schemas") && path[1].equals("ids")) {
				answer.put("schema", schemas.get(Integer.parseInt(path[2]) - 1));
			} else if (path[0].equals("subjects") && path.length >= 2) {
				List<Integer> versions = subjects.getOrDefault(path[1], new ArrayList<>());
				int id = schema == null ? 0 : schemas.indexOf(schema) + 1;
				if (schema != null && path.length == 3) {
					if (id == 0) {
						schemas.add(schema);
						id = schemas.size();
					}
					if (!versions.contains(id)) {
						versions.add(id);
					}
					subjects.put(path[1], versions);
				} else if (schema == null && !versions.isEmpty()) {
					id = versions.get(versions.size() - 1);
				}
				int version = versions.indexOf(id) + 1;
				if (version == 0) {
					status = 404;
					answer.put("message", "Subject " + path[1] + " or its schema not found");
				} else {
					answer.put("id", id).put("version", version).put("schema", schemas.get(id - 1));
				}
			} else {
				status = 404;
				answer.put("message", "Not found");
			}
		} catch (RuntimeException e) {
			status = e instanceof IndexOutOfBoundsException ? 404 : 400;
			answer.put("message", String.valueOf(e.getMessage()));
		}
		byte[] body = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
