/*
 * Boots the application on a random port and exercises the ticket sync endpoint and the per-site
 * last-item endpoint over HTTP, reading rows back through JdbcTemplate. Before each test, the
 * setup clears the tickets of both test sites, removes the unknown site and ensures the test sites
 * exist. The tests check that a batch is counted and stored, that tickets are keyed by site and
 * item, and that a batch with one bad ticket stores nothing.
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

/** Échange de tickets par HTTP, sur la base MariaDB réelle (sites de test 9101 et 9102). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TicketApiTest {

    static final int SITE = 9101, AUTRE = 9102, INCONNU = 9199;

    @Autowired
    TestRestTemplate http;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void sites() {
        jdbc.update("DELETE FROM queue_tickets_tab WHERE site_id IN (?, ?)", SITE, AUTRE);
        jdbc.update("DELETE FROM sites WHERE id = ?", INCONNU);
        jdbc.update("INSERT IGNORE INTO sites (id) VALUES (?), (?)", SITE, AUTRE);
    }

    ResponseEntity<Map> sync(Object siteId, List<Map<String, Object>> tickets) {
        // With a null siteId, the key is left out of the body rather than sent as null, since
        // Map.of rejects null values. This lets erreurs test a request that has no siteId.
        return http.postForEntity("/api/v1/tickets/sync",
                siteId == null ? Map.of("tickets", tickets) : Map.of("siteId", siteId, "tickets", tickets), Map.class);
    }

    Object lastItem(int site) {
        // Returns the lastItemId field of the JSON body. Small numbers come back as Integer, which
        // is why callers compare it with int literals.
        return http.getForEntity("/api/v1/sites/" + site + "/last-item", Map.class).getBody().get("lastItemId");
    }

    @Test
    void envoiPuisDernierTicket() {
        // A site with no tickets reports 0 rather than an error.
        assertThat(lastItem(SITE)).isEqualTo(0);
        ResponseEntity<Map> r = sync(SITE, List.of(
                Map.of("item_id_n", 7, "rank_id_n", 1, "creation_datetime_d", "2026-12-16 10:00:00"),
                Map.of("item_id_n", 5, "rank_id_n", 2, "customer_code_v", "C5")));
        assertThat(r.getBody()).isEqualTo(Map.of("received", 2, "processed", 2));
        // The result is 7 even though item 5 was sent after it.
        assertThat(lastItem(SITE)).isEqualTo(7);
    }

    @Test
    void renvoiMetAJourEtCleParSite() {
        sync(SITE, List.of(Map.of("item_id_n", 5, "rank_id_n", 1, "status_n", 1)));
        sync(SITE, List.of(Map.of("item_id_n", 5, "rank_id_n", 1, "status_n", 3)));
        sync(AUTRE, List.of(Map.of("item_id_n", 5, "rank_id_n", 1, "status_n", 1)));
        // Site 9101 keeps one row with status 3, so its resend updated the row in place. Site 9102
        // has its own row with status 1, so tickets are keyed by site and item together.
        assertThat(jdbc.queryForList("SELECT status_n FROM queue_tickets_tab WHERE site_id = ? AND item_id_n = 5",
                Long.class, SITE)).containsExactly(3L);
        assertThat(jdbc.queryForList("SELECT status_n FROM queue_tickets_tab WHERE site_id = ? AND item_id_n = 5",
                Long.class, AUTRE)).containsExactly(1L);
    }

    @Test
    void erreurs() {
        ResponseEntity<Map> sansRang = sync(SITE, List.of(
                Map.of("item_id_n", 1, "rank_id_n", 1), Map.of("item_id_n", 2)));
        // The second ticket has no rank_id_n, so the whole batch is refused with 400.
        assertThat(sansRang.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The last item is still 0, which shows the valid first ticket was not stored either.
        assertThat(lastItem(SITE)).isEqualTo(0);
        assertThat(sync(null, List.of()).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        ResponseEntity<Map> inconnu = sync(INCONNU, List.of());
        assertThat(inconnu.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The 404 body carries a message that names the unknown site_id.
        assertThat(inconnu.getBody().get("message")).isEqualTo("site_id inconnu : " + INCONNU);
        assertThat(http.getForEntity("/api/v1/sites/" + INCONNU + "/last-item", Map.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }
}
