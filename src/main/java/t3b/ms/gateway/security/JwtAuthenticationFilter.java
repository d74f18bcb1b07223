/*
 * Reads a Bearer token from the Authorization header, checks its HS256 signature with the jwt.key
 * property, and turns its user_name and authorities claims into an authenticated token. That token
 * is written into the Reactor context for the rest of the filter chain.
 */
package t3b.ms.gateway.security;

import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.oauth2.jwt.NimbusReactiveJwtDecoder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

@Component
public class JwtAuthenticationFilter implements WebFilter {

    private final NimbusReactiveJwtDecoder decoder;

    public JwtAuthenticationFilter(@Value("${jwt.key}") String llave) {
        // The key is the raw bytes of the property string, so the signer must use those same
        // bytes.
        decoder = NimbusReactiveJwtDecoder.withSecretKey(new SecretKeySpec(llave.getBytes(), "HmacSHA256")).build();
    }

    // Sin token Bearer válido la solicitud sigue sin autenticar
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        String cabecera = exchange.getRequest().getHeaders().getFirst("Authorization");

        // Only the exact prefix "Bearer " with one space and a capital B is read; any other
        // scheme, such as Basic, passes through untouched.
        if( cabecera == null || !cabecera.startsWith("Bearer ") )
            return chain.filter(exchange);

        // The substring(7) call strips the seven characters of "Bearer ", so "Bearer abc" decodes
        // "abc". Mono.defer delays decoding until the chain subscribes.
        return Mono.defer(() -> decoder.decode(cabecera.substring(7)))
                .map(jwt -> ReactiveSecurityContextHolder.withAuthentication(new UsernamePasswordAuthenticationToken(jwt.getClaimAsString("user_name"),
                        null, jwt.getClaimAsStringList("authorities").stream().map(SimpleGrantedAuthority::new).toList())))
                .onErrorReturn(Context.empty())
                .flatMap(contexto -> chain.filter(exchange).contextWrite(contexto));
    }

}
