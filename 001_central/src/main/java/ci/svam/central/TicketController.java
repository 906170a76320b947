package ci.svam.central;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * API REST de l'échange de tickets :
 * <ul>
 *   <li>{@code GET  /api/v1/sites/{siteId}/last-item} — dernier
 *       {@code item_id_n} reçu pour ce site, 0 si aucun ticket n'a encore été
 *       reçu.</li>
 *   <li>{@code POST /api/v1/tickets/sync} — réception d'un lot de tickets,
 *       dédupliqué sur la clé {@code (site_id, item_id_n)}.</li>
 *   <li>{@code GET  /api/v1/health} — vivacité du service.</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1")
public class TicketController {

    private final TicketService service;

    public TicketController(TicketService service) {
        this.service = service;
    }

    @GetMapping("/health")
    public Map<String, String> health() {
        return Collections.singletonMap("status", "UP");
    }

    @GetMapping("/sites/{siteId}/last-item")
    public Map<String, Object> lastItem(@PathVariable int siteId) {
        requireSite(siteId);
        return Collections.singletonMap("lastItemId", service.lastItemId(siteId));
    }

    @PostMapping("/tickets/sync")
    public Map<String, Object> sync(@RequestBody SyncRequest body) {
        if (body.siteId == null || body.tickets == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "siteId et tickets obligatoires");
        }
        requireSite(body.siteId);
        int n;
        try {
            n = service.upsert(body.siteId, body.tickets);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
        Map<String, Object> r = new HashMap<>();
        r.put("received", body.tickets.size());
        r.put("processed", n);
        return r;
    }

    private void requireSite(int siteId) {
        if (!service.siteExists(siteId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "site_id inconnu : " + siteId);
        }
    }

    /** Corps de la requête d'envoi : un lot de tickets d'un site. */
    public static class SyncRequest {
        public Integer siteId;
        public List<Map<String, Object>> tickets;
    }
}
