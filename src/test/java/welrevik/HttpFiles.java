package welrevik;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import com.sun.net.httpserver.HttpServer;

/**
 * <p>テスト用に、フォルダのファイルを 127.0.0.1 の HTTP で配信する。</p>
 */
class HttpFiles {
    /**
     * <p>配信を始める。ファイルの更新日時を Last-Modified で返し、無いファイルは 404。</p>
     *
     * @param dir 配信するフォルダ
     * @return 開始したサーバ
     * @throws IOException 開始に失敗
     */
    static HttpServer serve(Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC)));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * <p>配信するファイルの URL。</p>
     *
     * @param server サーバ
     * @param name ファイル名
     * @return URL の文字列
     */
    static String url(HttpServer server, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
}
