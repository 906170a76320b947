-- Schéma du central, appliqué à chaque démarrage.
-- Types selon le suffixe : _n nombre, _d date et heure, _v et char_field_* texte.
-- Chaque table porte le site_id de l'agence ; sa clé primaire (site_id, <clé>)
-- fait dédupliquer INSERT ... ON DUPLICATE KEY UPDATE par site.

-- Sites enregistrés par les opérateurs du central : INSERT INTO sites (id) VALUES (1);
CREATE TABLE IF NOT EXISTS sites (
    id INT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS queue_tickets_tab (
    site_id INT NOT NULL,
    item_id_n BIGINT NOT NULL,
    creation_datetime_d DATETIME,
    ticket_number_n BIGINT,
    user_id_n BIGINT,
    service_id_n BIGINT,
    object_number_n BIGINT,
    customer_code_v TEXT,
    ack_datetime_d DATETIME,
    close_datetime_d DATETIME,
    card_recovered_datetime_d DATETIME,
    is_played_n BIGINT,
    rank_id_n BIGINT,
    request_details_v TEXT,
    agent_response_v TEXT,
    call_reason_n BIGINT,
    status_n BIGINT,
    PRIMARY KEY (site_id, item_id_n)
);

CREATE TABLE IF NOT EXISTS master_status_tab (
    site_id INT NOT NULL,
    status_n BIGINT NOT NULL,
    description_v TEXT,
    PRIMARY KEY (site_id, status_n)
);

CREATE TABLE IF NOT EXISTS master_motifs_tab (
    site_id INT NOT NULL,
    motif_id_n BIGINT NOT NULL,
    motif_name_v TEXT,
    motif_desc_v TEXT,
    id_categorie_n BIGINT,
    char_field2_v TEXT,
    char_field3_v TEXT,
    status_n BIGINT,
    PRIMARY KEY (site_id, motif_id_n)
);

CREATE TABLE IF NOT EXISTS queue_services_tab (
    site_id INT NOT NULL,
    service_id_n BIGINT NOT NULL,
    service_name_v TEXT,
    service_desc_v TEXT,
    service_code_v TEXT,
    status_n BIGINT,
    PRIMARY KEY (site_id, service_id_n)
);

CREATE TABLE IF NOT EXISTS master_users_tab (
    site_id INT NOT NULL,
    user_id_n BIGINT NOT NULL,
    creation_date_d DATETIME,
    user_name_v TEXT,
    password_v TEXT,
    user_type_n BIGINT,
    profile_id_n BIGINT,
    creator_id_n BIGINT,
    default_lang_v TEXT,
    citizen_v TEXT,
    first_name_v TEXT,
    last_name_v TEXT,
    primary_phone_v TEXT,
    secondary_phone_v TEXT,
    home_phone_v TEXT,
    mobile_phone_v TEXT,
    email_v TEXT,
    primary_address_v TEXT,
    secondary_address_v TEXT,
    profession_v TEXT,
    char_field_1 TEXT,
    char_field_2 TEXT,
    char_field_3 TEXT,
    char_field_4 TEXT,
    char_field_5 TEXT,
    char_field_6 TEXT,
    char_field_7 TEXT,
    char_field_8 TEXT,
    char_field_9 TEXT,
    char_field_10 TEXT,
    status_n BIGINT,
    PRIMARY KEY (site_id, user_id_n)
);
