package t3b.ms.gateway.setups;

/**
 * Names are only logged; a new constant needs its own switch case.
 */
public enum TipoSistemaCiente {
    
    // Sistemas cliente identificados por la cabecera "sistema" ("1" a "4" en este orden)
    APK_INVENTARIO, 
    APK_RUTAS, 
    DASHBOARD_WEB_INVENTARIO, 
    DASHBOARD_WEB_RUTAS;
    
    
}
