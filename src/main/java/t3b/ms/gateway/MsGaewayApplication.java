package t3b.ms.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;

/*
 *  Configuración del patrón API-Gateway para el enrutamiento de los servicios de integración.
 * */
@EnableEurekaClient
@SpringBootApplication
public class MsGaewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(MsGaewayApplication.class, args);
    }

}
