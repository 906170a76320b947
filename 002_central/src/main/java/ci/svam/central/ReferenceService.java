/*
 * Keeps an allow-list of four reference tables, each with its primary-key column and written
 * columns, and writes rows into them. The constructor builds one parameterised INSERT … ON
 * DUPLICATE KEY UPDATE statement per table, with site_id as the first column. upsert turns each
 * incoming map into a parameter array in that column order and sends the arrays as one JDBC batch
 * inside a transaction. known gates the other methods: count and upsert both expect a table name
 * that known has accepted.
 */
package ci.svam.central;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReferenceService {

    /** pk = colonne de la clé primaire ; cols = colonnes écrites (pk + attributs). */
    private static final class Def {
        /**
         * Must also appear in cols; it is the one column left out of the update clause.
         */
        final String pk;
        final List<String> cols;
        /**
         * The order given here fixes the order of both the SQL columns and the parameters that
         * upsert fills.
         */
        Def(String pk, String... cols) { this.pk = pk; this.cols = Arrays.asList(cols); }
    }

    /**
     * Tables et colonnes synchronisées. Les tables hors de cette liste sont
     * rejetées (404).
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();
    static {
        DEFS.put("master_status_tab", new Def("status_n",
                "status_n", "description_v"));
        DEFS.put("master_motifs_tab", new Def("motif_id_n",
                "motif_id_n", "motif_name_v", "motif_desc_v", "id_categorie_n",
                "char_field2_v", "char_field3_v", "status_n"));
        DEFS.put("queue_services_tab", new Def("service_id_n",
                "service_id_n", "service_name_v", "service_desc_v", "service_code_v", "status_n"));
        DEFS.put("master_users_tab", new Def("user_id_n",
                "user_id_n", "creation_date_d", "user_name_v", "password_v", "user_type_n",
                "profile_id_n", "creator_id_n", "default_lang_v", "citizen_v",
                "first_name_v", "last_name_v", "primary_phone_v", "secondary_phone_v",
                "home_phone_v", "mobile_phone_v", "email_v", "primary_address_v",
                "secondary_address_v", "profession_v", "char_field_1", "char_field_2",
                "char_field_3", "char_field_4", "char_field_5", "char_field_6",
                "char_field_7", "char_field_8", "char_field_9", "char_field_10",
                "status_n"));
    }

    private final JdbcTemplate jdbc;
    private final Map<String, String> upsertSql = new HashMap<>();

    public ReferenceService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
        for (Map.Entry<String, Def> e : DEFS.entrySet()) {
            Def d = e.getValue();
            // Backticks quote names in MySQL syntax. For master_status_tab this yields "site_id,
            // `status_n`, `description_v`", with three placeholders from the two columns plus
            // site_id.
            String cols = "site_id, " + d.cols.stream()
                    .map(c -> "`" + c + "`").collect(Collectors.joining(", "));
            String marks = String.join(", ", Collections.nCopies(d.cols.size() + 1, "?"));
            // The key column and site_id are absent from the update list, so a duplicate keeps
            // them and overwrites every other column; master_status_tab gives
            // "`description_v`=VALUES(`description_v`)".
            String upd = d.cols.stream().filter(c -> !c.equals(d.pk))
                    .map(c -> "`" + c + "`=VALUES(`" + c + "`)")
                    .collect(Collectors.joining(", "));
            upsertSql.put(e.getKey(), "INSERT INTO `" + e.getKey() + "` (" + cols
                    + ") VALUES (" + marks + ") ON DUPLICATE KEY UPDATE " + upd);
        }
    }

    public boolean known(String table) { return DEFS.containsKey(table); }

    /**
     * The table name is placed into the SQL text directly, so callers must first pass it through
     * known, as the controller's check does.
     */
    public long count(String table, int siteId) {
        Long n = jdbc.queryForObject(
                "SELECT COUNT(*) FROM `" + table + "` WHERE site_id = ?", Long.class, siteId);
        return n == null ? 0L : n;
    }

    @Transactional
    public int upsert(String table, int siteId, List<Map<String, Object>> rows) {
        // d is null for a table missing from DEFS, and the loop below would then throw a
        // NullPointerException.
        Def d = DEFS.get(table);
        List<Object[]> batch = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // Every row is checked while the batch is built, before any write, so one row without
            // its key rejects the whole request and nothing is stored.
            if (row.get(d.pk) == null) throw new IllegalArgumentException(d.pk + " obligatoire");
            Object[] r = new Object[d.cols.size() + 1];
            r[0] = siteId;
            // A listed column missing from the map binds as null; keys that are not listed are
            // ignored.
            for (int i = 0; i < d.cols.size(); i++) r[i + 1] = row.get(d.cols.get(i));
            batch.add(r);
        }
        // An empty list returns 0 without touching the database.
        if (batch.isEmpty()) return 0;
        // Under @Transactional, a runtime failure in the batch rolls back every row of it.
        jdbc.batchUpdate(upsertSql.get(table), batch); // clé en double => mise à jour
        // Returns the number of rows submitted, not the update counts reported by batchUpdate.
        return batch.size();
    }
}
