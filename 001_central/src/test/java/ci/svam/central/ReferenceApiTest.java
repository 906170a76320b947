/*
 * Boots the application on a random port and drives the reference-table sync and count endpoints
 * over HTTP, checking results directly in the database through JdbcTemplate. Before each test, the
 * setup empties the four tables for both test sites, removes the unknown site and makes sure the
 * two test sites exist, so every test starts from empty per-site tables. The sync and count
 * helpers wrap the POST and GET calls. The tests cover upsert by key, isolation between sites, and
 * the 400 and 404 answers.
 */
package ci.svam.central;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/** Données de référence par HTTP, sur la base MariaDB réelle (sites de test 9201 et 9202). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ReferenceApiTest {

    static final int SITE = 9201, AUTRE = 9202, INCONNU = 9299;
    /**
     * Maps each table under test to the column that keys its rows in a sync payload. Both the
     * setup loop and chaqueTablePrendUneLigne iterate this map, so adding an entry extends both.
     */
    static final Map<String, String> CLES = Map.of("master_status_tab", "status_n",
            "master_motifs_tab", "motif_id_n", "queue_services_tab", "service_id_n", "master_users_tab", "user_id_n");

    @Autowired
    TestRestTemplate http;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void sites() {
        for (String table : CLES.keySet()) {
            // The table name is concatenated into the SQL because an identifier cannot be a bind
            // parameter. Its values come only from CLES.
            jdbc.update("DELETE FROM `" + table + "` WHERE site_id IN (?, ?)", SITE, AUTRE);
        }
        // Deleting INCONNU keeps it absent, so the 404 checks hold even if an earlier run created
        // it.
        jdbc.update("DELETE FROM sites WHERE id = ?", INCONNU);
        // INSERT IGNORE leaves sites that already exist untouched instead of failing, so setup can
        // run before every test.
        jdbc.update("INSERT IGNORE INTO sites (id) VALUES (?), (?)", SITE, AUTRE);
    }

    ResponseEntity<Map> sync(String table, int site, List<Map<String, Object>> rows) {
        return http.postForEntity("/api/v1/reference/" + table + "/sync", Map.of("siteId", site, "rows", rows), Map.class);
    }

    ResponseEntity<Map> count(String table, int site) {
        return http.getForEntity("/api/v1/reference/" + table + "/count?siteId=" + site, Map.class);
    }

    @Test
    void envoiRenvoiEtCompteParSite() {
        ResponseEntity<Map> r = sync("master_status_tab", SITE, List.of(
                Map.of("status_n", 1, "description_v", "ouvert"), Map.of("status_n", 2, "description_v", "fermé")));
        assertThat(r.getBody()).isEqualTo(Map.of("received", 2, "processed", 2));
        // Resending key 1 with a new description leaves the count at 2 and replaces the stored
        // text. Rows are therefore upserted per site and key, not appended.
        sync("master_status_tab", SITE, List.of(Map.of("status_n", 1, "description_v", "rouvert")));
        assertThat(count("master_status_tab", SITE).getBody()).isEqualTo(Map.of("count", 2));
        assertThat(jdbc.queryForObject("SELECT description_v FROM master_status_tab WHERE site_id = ? AND status_n = 1",
                String.class, SITE)).isEqualTo("rouvert");
        // The other site still counts 0, so both sync and count are scoped by siteId.
        assertThat(count("master_status_tab", AUTRE).getBody()).isEqualTo(Map.of("count", 0));
    }

    @Test
    void chaqueTablePrendUneLigne() {
        CLES.forEach((table, cle) -> {
            // A row holding only its key column is accepted by every table.
            assertThat(sync(table, SITE, List.of(Map.of(cle, 1))).getStatusCode()).as(table).isEqualTo(HttpStatus.OK);
            assertThat(count(table, SITE).getBody()).as(table).isEqualTo(Map.of("count", 1));
        });
    }

    @Test
    void erreurs() {
        // A row without the table's key column, user_id_n here, is rejected as a whole with 400.
        assertThat(sync("master_users_tab", SITE, List.of(Map.of("email_v", "a@b.ci"))).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        // An unknown table gives 404 on both sync and count, and an unknown site gives 404 on
        // count.
        assertThat(sync("inconnue_tab", SITE, List.of()).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(count("inconnue_tab", SITE).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(count("master_status_tab", INCONNU).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }
}
