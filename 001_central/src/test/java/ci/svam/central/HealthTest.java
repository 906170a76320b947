/*
 * Starts the whole application on a random port and checks, over real HTTP, that the health
 * endpoint answers 200 with a body equal to exactly status UP.
 */
package ci.svam.central;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Le service démarre comme en production et répond sur /api/v1/health. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HealthTest {

    @Autowired
    TestRestTemplate http;

    @Test
    void healthRepondUp() {
        // The raw Map type lets the JSON body be compared as a whole, so any extra key in the
        // response would fail the next assertion.
        ResponseEntity<Map> r = http.getForEntity("/api/v1/health", Map.class);
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(r.getBody()).isEqualTo(Map.of("status", "UP"));
    }
}
