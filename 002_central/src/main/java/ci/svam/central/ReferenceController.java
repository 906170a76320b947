/*
 * Serves HTTP endpoints under /api/v1/reference that count a site's rows in a named reference
 * table and bulk-upsert rows into it. Both endpoints first call check, which answers 404 for a
 * table name ReferenceService does not know or a site id that TicketService cannot find, before
 * any query on the table runs. sync also answers 400 when siteId or rows is absent, and when the
 * service rejects a row. Responses are small maps: count gives the row total, and sync gives the
 * received and processed counts.
 */
package ci.svam.central;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/v1/reference")
public class ReferenceController {

    private final ReferenceService service;
    private final TicketService sites; // réutilisé pour vérifier l'existence du site

    public ReferenceController(ReferenceService service, TicketService sites) {
        this.service = service;
        this.sites = sites;
    }

    @GetMapping("/{table}/count")
    public Map<String, Object> count(@PathVariable String table, @RequestParam int siteId) {
        check(table, siteId);
        Map<String, Object> r = new HashMap<>();
        r.put("count", service.count(table, siteId));
        return r;
    }

    @PostMapping("/{table}/sync")
    public Map<String, Object> sync(@PathVariable String table, @RequestBody SyncRequest body) {
        // siteId is an Integer, so a JSON body without it leaves null; this test must run before
        // check, because passing null to check's int parameter would throw a NullPointerException
        // on unboxing.
        if (body.siteId == null || body.rows == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "siteId et rows obligatoires");
        }
        check(table, body.siteId);
        int n;
        try {
            n = service.upsert(table, body.siteId, body.rows);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage());
        }
        Map<String, Object> r = new HashMap<>();
        // received is the size of the submitted list and processed is the service's count; both
        // are 0 for an empty list.
        r.put("received", body.rows.size());
        r.put("processed", n);
        return r;
    }

    /**
     * The table is tested before the site, so a request with both an unknown table and an unknown
     * site reports the table.
     */
    private void check(String table, int siteId) {
        if (!service.known(table)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "table inconnue : " + table);
        }
        if (!sites.siteExists(siteId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "site_id inconnu : " + siteId);
        }
    }

    /**
     * Bound from the JSON request body; each map in rows is keyed by column name.
     */
    public static class SyncRequest {
        public Integer siteId;
        public List<Map<String, Object>> rows;
    }
}
