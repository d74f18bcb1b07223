/*
 * Builds the gateway's reactive security filter chain, which maps URL patterns to access rules and
 * places the injected JWT filter at the authentication position with CSRF protection disabled.
 */
package t3b.ms.gateway.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.SecurityWebFilterChain;

@EnableWebFluxSecurity
public class SpringSecurityConfig {
    
    @Autowired
    private JwtAuthenticationFilter authenticationFilter;
    
    @Bean
    public SecurityWebFilterChain configure(ServerHttpSecurity http){ 
       return http.authorizeExchange()
               .pathMatchers("/oauth/**", "/actuator/**", "/WEBT3BRutas2021/docs/**", "/inventory/docs/**", "/Usuarios/docs/**").permitAll()
               .pathMatchers(HttpMethod.GET, "/WEBT3BRutas2021/SRVConsultaCamionesxAlmacen/**").hasAnyRole("ADMIN", "USER")
               .pathMatchers("/WEBT3BRutas2021/**", "/Usuarios/**").hasRole("ADMIN")
               .anyExchange().authenticated()
               .and().addFilterAt(this.authenticationFilter, SecurityWebFiltersOrder.AUTHENTICATION).csrf().disable().build();
    }

    
}
