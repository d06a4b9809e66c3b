-- Tables of the device database (common/devinfo/device.db)
CREATE TABLE family (
   id INTEGER PRIMARY KEY,
   name TEXT,
   display_name TEXT,
   install_dir TEXT,
   is_default INTEGER DEFAULT 0
);
CREATE TABLE family_alias (
   family_id INTEGER REFERENCES family(id),
   alias TEXT
);
CREATE TABLE die (
   id INTEGER PRIMARY KEY,
   name TEXT,
   display_name TEXT,
   family_id INTEGER REFERENCES family(id),
   dsp_count INTEGER,
   base_device_debug_name TEXT
);
CREATE TABLE part (
   id INTEGER PRIMARY KEY,
   name TEXT,
   die_id INTEGER REFERENCES die(id),
   user_io_count INTEGER,
   pin_count INTEGER,
   package_type TEXT,
   temperature TEXT,
   real_speed_grade TEXT,
   speed_grade TEXT
);
CREATE TABLE part_compatibility (
   part_id INTEGER REFERENCES part(id),
   compatible_part_id INTEGER REFERENCES part(id)
);
CREATE TABLE trait (
   id INTEGER PRIMARY KEY,
   name TEXT UNIQUE
);
CREATE TABLE family_trait (
   family_id INTEGER REFERENCES family(id),
   trait_id INTEGER REFERENCES trait(id)
);
CREATE TABLE die_trait (
   die_id INTEGER REFERENCES die(id),
   trait_id INTEGER REFERENCES trait(id)
);
CREATE TABLE part_trait (
   part_id INTEGER REFERENCES part(id),
   trait_id INTEGER REFERENCES trait(id)
);
CREATE TABLE resource (
   id INTEGER PRIMARY KEY,
   name TEXT,
   user_string TEXT
);
CREATE TABLE part_resource (
   part_id INTEGER REFERENCES part(id),
   resource_id INTEGER REFERENCES resource(id),
   resource_count INTEGER
);
