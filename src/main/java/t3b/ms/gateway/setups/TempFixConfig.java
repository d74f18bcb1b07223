package t3b.ms.gateway.setups;

import io.netty.resolver.DefaultAddressResolverGroup;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import reactor.netty.http.client.HttpClient;

/**
 * Exposes a Reactor Netty client bean so host lookups avoid Netty's own DNS resolver.
 */
@Configuration
public class TempFixConfig {
    
    // Cliente HTTP que resuelve nombres con el resolvedor por defecto de la JVM
    @Bean
    public HttpClient httpClient(){
        return HttpClient.create().resolver(DefaultAddressResolverGroup.INSTANCE);
    }
    
}
