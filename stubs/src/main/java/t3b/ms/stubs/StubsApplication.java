// Stand-in local: Eureka real y sustitutos de MS OAuth y de los servicios
package t3b.ms.stubs;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.cloud.netflix.eureka.server.event.EurekaRegistryAvailableEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.eureka.EurekaServerContextHolder;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

@EnableEurekaServer
@SpringBootApplication
@RestController
public class StubsApplication {

    private static final Map<String, List<String>> USUARIOS = Map.of("admin", List.of("ROLE_ADMIN", "ROLE_USER"), "usuario", List.of("ROLE_USER"));

    @Value("${JWT_KEY:clave-de-desarrollo-t3b-gateway1}")
    private String llave;

    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }

    @EventListener(EurekaRegistryAvailableEvent.class)
    public void registrarServicios() {
        for (String id : List.of("ms-oauth", "ms-rutas", "ms-inventory", "ms-usuarios"))
            EurekaServerContextHolder.getInstance().getServerContext().getRegistry().register(InstanceInfo.Builder.newBuilder().setAppName(id)
                    .setVIPAddress(id).setHostName("localhost").setIPAddr("127.0.0.1").setPort(8761).build(), 2_000_000, false);
    }

    // Basic de t3b-app:12345
    @RequestMapping("/oauth/token")
    public ResponseEntity<?> token(@RequestHeader(required = false) String authorization, String username, String password) throws Exception {
        if (!"Basic dDNiLWFwcDoxMjM0NQ==".equals(authorization) || !USUARIOS.containsKey(username) || !"12345".equals(password))
            return ResponseEntity.status(401).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder().claim("user_name", username)
                .claim("authorities", USUARIOS.get(username)).expirationTime(new Date(System.currentTimeMillis() + 3600_000)).build());
        jwt.sign(new MACSigner(llave));
        return ResponseEntity.ok(Map.of("access_token", jwt.serialize()));
    }

    @RequestMapping({"/WEBT3BRutas2021/**", "/inventory/**", "/Usuarios/**"})
    public String eco(HttpServletRequest solicitud) {
        return solicitud.getRequestURI() + " " + solicitud.getHeader("sistema");
    }

}
