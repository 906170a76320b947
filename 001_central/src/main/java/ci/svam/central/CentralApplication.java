package ci.svam.central;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Point d'entrée de l'API centrale.
 *
 * <p>Service exposant une API REST : les agences y poussent leurs tickets et
 * leurs données de référence. Les écritures sont dédupliquées et rattachées
 * à leur site via la colonne {@code site_id}.</p>
 */
@SpringBootApplication
public class CentralApplication {

    public static void main(String[] args) {
        SpringApplication.run(CentralApplication.class, args);
    }
}
