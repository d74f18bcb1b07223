/*
 * Gateway-wide filter that checks the "sistema" header against four known client codes before
 * routing, unless the path contains "/docs/". After the downstream response completes, it fails
 * the exchange with that response's status whenever the status is not 2xx. Requests whose
 * Authorization header contains "Basic" are treated as token requests, so they are checked once as
 * "Generar Token" and again as "Verificada". They are also logged as successful token generations
 * on a 2xx reply.
 */
package t3b.ms.gateway.setups;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GlobalFiltering implements GlobalFilter {
    
    private static final Logger log = LoggerFactory.getLogger(GlobalFiltering.class);
    
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {        
        log.info("Ejecutando Pre Filter");
        String path = exchange.getRequest().getPath().toString();
        
        // Any path with "/docs/", e.g. "/inventory/docs/index.html", skips both the header checks
        // and the post-response handling.
        if(path.contains("/docs/")){
            log.info("(Pre-Filter): Ingresando a docuemntación del microservicio: " + path);
            return chain.filter(exchange);
        }
        
        HttpHeaders headers = exchange.getRequest().getHeaders();
        
        // The exception is thrown directly rather than returned as an error Mono, so the request
        // is rejected with 401 before the chain runs.
        if( !headers.containsKey("sistema") ){
            log.warn("No se ha proporcionado la cabecera del sistema cliente.");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "No se ha proporcionado la cabecera del sistema cliente.");
        }
        
        // Only the first value of each header is read, and a "Basic" match anywhere in it counts
        // as a token request.
        if( headers.get("Authorization").get(0).contains("Basic") )
            verifyTipoClienteSistema( headers.get("sistema").get(0), "Generar Token" );        
        
        verifyTipoClienteSistema( headers.get("sistema").get(0), "Verificada" );
                
        return chain.filter(exchange).then(Mono.fromRunnable(() -> {
            log.info("Ejecutando Post Filter");
            
            // Series.resolve reduces the raw code to its class, e.g. 401 becomes CLIENT_ERROR, so
            // every non-2xx status is rethrown with its original code.
            if(HttpStatus.Series.resolve(exchange.getResponse().getRawStatusCode()) != HttpStatus.Series.SUCCESSFUL){
                log.info("Error al momento de generar Token, verificar credenciales y firma para el sistema cliente: "
                            .concat( headers.get("sistema").get(0) ).concat(" SE PRESENTA RESPUESTA HTTP STATUS ")
                            .concat("POR MS OAUTH ").concat( exchange.getResponse().getRawStatusCode().toString() ));
                
                throw new ResponseStatusException(exchange.getResponse().getRawStatusCode(),
                        "Error al momento de generar Token, verificar credenciales y firma", null);
            }
            
            // This is reached only for 2xx responses, and it logs success only for token requests.
            if(  headers.get("Authorization")
                        .get(0).contains("Basic") )
                log.info("Token generado satisfactoriamente para el sistema cliente: "
                            .concat( headers.get("sistema").get(0) ));
            
        }));
    }
    
    /**
     * Maps the codes "1" to "4" to TipoSistemaCiente constants purely for logging, while
     * tipo_request only labels the log line. Any other code, including an empty string, throws a
     * 401 that aborts the request.
     */
    private void verifyTipoClienteSistema(String tipo, String tipo_request){
        
         switch(tipo){
             case "1":
                log.info("Solicitud ("+tipo_request+") por sistema cliente: "+TipoSistemaCiente.APK_INVENTARIO);
                break;
            case "2":
                log.info("Solicitud ("+tipo_request+") por sistema cliente: "+TipoSistemaCiente.APK_RUTAS);
                break;
            case "3":
                log.info("Solicitud ("+tipo_request+") por sistema cliente: "+TipoSistemaCiente.DASHBOARD_WEB_INVENTARIO);
                break;
            case "4":
                log.info("Solicitud ("+tipo_request+") por sistema cliente: "+TipoSistemaCiente.DASHBOARD_WEB_RUTAS);
                break;
            default:
                log.warn("El sistema cliente proporcionado no se encuentra registrado.");
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "El sistema cliente proporcionado no se encuentra registrado.");
         }
        
                
        
    }

    

    
    
    
}
