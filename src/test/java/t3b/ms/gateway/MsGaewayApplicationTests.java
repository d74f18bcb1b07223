/*
 * Boots the gateway on a random port with Eureka off and points four service ids at one in-process
 * HttpServer. Each request goes through WebTestClient, and the test checks the status that comes
 * back. The fake backend records each URI and sistema header in a shared static list. Tokens are
 * signed with the same jwt.key the gateway filter verifies.
 */
package t3b.ms.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "eureka.client.enabled=false")
class MsGaewayApplicationTests {

    /**
     * A Vector is used because the server's handler threads add to it while the test thread reads
     * it. It is static and outlives each test, so only a test that clears it first can expect it
     * to be empty.
     */
    static List<String> recibidas = new Vector<>();

    @Autowired
    WebTestClient cliente;

    @Value("${jwt.key}")
    String llave;

    @DynamicPropertySource
    static void servicios(DynamicPropertyRegistry registro) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when the instance URIs are
        // built.
        HttpServer servicio = HttpServer.create(new InetSocketAddress(0), 0);
        servicio.createContext("/", h -> {
            recibidas.add(h.getRequestURI() + " " + h.getRequestHeaders().getFirst("sistema"));
            // The "Basic malo" check comes first, so it gives 401 even on a path ending in 201.
            // Otherwise "/oauth/201" gives 201 and everything else 200; -1 sends no body.
            h.sendResponseHeaders("Basic malo".equals(h.getRequestHeaders().getFirst("Authorization")) ? 401 : h.getRequestURI().getPath().endsWith("201") ? 201 : 200, -1);
        });
        servicio.start();
        // Each id resolves through simple discovery to the same local server. The supplier reads
        // the port lazily, after start.
        for (String id : List.of("ms-oauth", "ms-rutas", "ms-inventory", "ms-usuarios"))
            registro.add("spring.cloud.discovery.client.simple.instances." + id + "[0].uri", () -> "http://localhost:" + servicio.getAddress().getPort());
    }

    int get(String ruta, String autorizacion, String... sistema) {
        // Only the raw status code is returned, so the caller can compare several requests in one
        // list.
        return cliente.get().uri(ruta).header("Authorization", autorizacion).header("sistema", sistema).exchange().returnResult(Void.class).getRawStatusCode();
    }

    String bearer(String... roles) throws Exception {
        // With no arguments the authorities claim is an empty list, not a missing one, and no
        // expiration is set.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().claim("user_name", "u").claim("authorities", List.of(roles)).build());
        jwt.sign(new MACSigner(llave));
        return "Bearer " + jwt.serialize();
    }

    @Test
    void tokenLlegaAMsOauthYSuEstadoSeRespeta() {
        assertThat(List.of(get("/oauth/token", "Basic bw==", "1"), get("/oauth/token", "Basic malo", "1"))).containsExactly(200, 401);
        assertThat(recibidas).contains("/oauth/token 1");
        // The backend answered 201 with no body, so the gateway must pass back an empty body too.
        cliente.get().uri("/oauth/201").header("Authorization", "Basic bw==").header("sistema", "1").exchange().expectBody().isEmpty();
    }

    @Test
    void sistemaAusenteODesconocidoNoLlegaAlServicio() {
        recibidas.clear();
        // The first request has no sistema header and the second sends "5". Both are expected to
        // be rejected before routing, so nothing is recorded.
        assertThat(List.of(get("/oauth/token", "Basic bw=="), get("/oauth/token", "Basic bw==", "5"))).containsExactly(401, 401);
        assertThat(recibidas).isEmpty();
    }

    @Test
    void documentacionYActuatorSinCabeceras() {
        // Neither request sends Authorization or sistema headers.
        cliente.get().uri("/inventory/docs/a").exchange().expectStatus().isOk();
        cliente.get().uri("/actuator/health").exchange().expectStatus().isOk();
    }

    @Test
    void rolesDelToken() throws Exception {
        // A token with no roles is expected to reach /inventory. ROLE_USER may reach the rutas
        // path but gets 403 on /Usuarios, which ROLE_ADMIN may reach.
        assertThat(List.of(get("/Usuarios/1", bearer("ROLE_ADMIN"), "2"), get("/inventory/1", bearer(), "2"),
                get("/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/1", bearer("ROLE_USER"), "2"),
                get("/Usuarios/1", bearer("ROLE_USER"), "2"))).containsExactly(200, 200, 200, 403);
    }

    @Test
    void sinTokenValidoResponde401() throws Exception {
        // The three cases are a Basic header, a token that cannot be parsed, and a signed token
        // whose signature is broken by one extra character.
        assertThat(List.of(get("/inventory/1", "Basic bw==", "2"), get("/inventory/1", "Bearer x", "2"),
                get("/inventory/1", bearer() + "x", "2"))).containsExactly(401, 401, 401);
    }

}
