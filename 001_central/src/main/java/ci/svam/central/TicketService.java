package ci.svam.central;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stocke les tickets reçus des agences dans {@code queue_tickets_tab}, en
 * dédupliquant sur la clé {@code (site_id, item_id_n)} : un ticket déjà vu est
 * mis à jour (upsert) sans doublon. Les colonnes de {@link #COLS} sont copiées
 * telles quelles, précédées du {@code site_id}.
 */
@Service
public class TicketService {

    /** Colonnes transmises par l'agence, dans l'ordre de l'INSERT. */
    private static final List<String> COLS = Arrays.asList(
            "item_id_n", "creation_datetime_d", "ticket_number_n", "user_id_n", "service_id_n",
            "object_number_n", "customer_code_v", "ack_datetime_d", "close_datetime_d",
            "card_recovered_datetime_d", "is_played_n", "rank_id_n", "request_details_v",
            "agent_response_v", "call_reason_n", "status_n");

    private static final String SQL;
    static {
        String cols = "site_id, " + COLS.stream().map(c -> "`" + c + "`").collect(Collectors.joining(", "));
        String marks = String.join(", ", Collections.nCopies(COLS.size() + 1, "?"));
        String upd = COLS.stream().filter(c -> !c.equals("item_id_n"))
                .map(c -> "`" + c + "`=VALUES(`" + c + "`)").collect(Collectors.joining(", "));
        SQL = "INSERT INTO queue_tickets_tab (" + cols + ") VALUES (" + marks + ") "
                + "ON DUPLICATE KEY UPDATE " + upd;
    }

    private final JdbcTemplate jdbc;

    public TicketService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Vrai si le site {@code siteId} est enregistré (table sites du central). */
    public boolean siteExists(int siteId) {
        Integer n = jdbc.queryForObject("SELECT COUNT(*) FROM sites WHERE id = ?", Integer.class, siteId);
        return n != null && n > 0;
    }

    /** Dernier {@code item_id_n} reçu pour ce site ; 0 si aucun. */
    public long lastItemId(int siteId) {
        Long v = jdbc.queryForObject(
                "SELECT COALESCE(MAX(item_id_n), 0) FROM queue_tickets_tab WHERE site_id = ?",
                Long.class, siteId);
        return v == null ? 0 : v;
    }

    /**
     * Insère ou met à jour un lot de tickets pour le site. Retourne le nombre
     * de tickets traités.
     *
     * @throws IllegalArgumentException si un ticket n'a pas d'{@code item_id_n}
     *         ou de {@code rank_id_n}
     */
    @Transactional
    public int upsert(int siteId, List<Map<String, Object>> tickets) {
        List<Object[]> rows = new ArrayList<>(tickets.size());
        for (Map<String, Object> t : tickets) {
            if (t.get("item_id_n") == null || t.get("rank_id_n") == null) {
                throw new IllegalArgumentException("item_id_n et rank_id_n obligatoires");
            }
            Object[] r = new Object[COLS.size() + 1];
            r[0] = siteId;
            for (int i = 0; i < COLS.size(); i++) {
                r[i + 1] = t.get(COLS.get(i));
            }
            rows.add(r);
        }
        if (rows.isEmpty()) return 0;
        jdbc.batchUpdate(SQL, rows);
        return rows.size();
    }
}
