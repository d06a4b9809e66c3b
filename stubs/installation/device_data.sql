-- Stand-in sample data of the device database, loaded over device_schema.sql into
-- common/devinfo/device.db by the Maven build. Vireo is the default family, Kestrel II is
-- installed but NOT_LISTED, Osprey is not installed (no common/devinfo/osprey folder).
INSERT INTO family (id, name, display_name, install_dir, is_default) VALUES
   (1, 'vireo', 'Vireo', 'vireo', 1),
   (2, 'kestrel', 'Kestrel II', 'kestrel', 0),
   (3, 'osprey', 'Osprey', 'osprey', 0);
INSERT INTO family_alias (family_id, alias) VALUES
   (1, 'VR'), (1, 'Vireo LP'), (2, 'Kestrel 2'), (3, 'OSP');
INSERT INTO die (id, name, display_name, family_id, dsp_count, base_device_debug_name) VALUES
   (1, 'vr10', 'VR10', 1, 40, 'vr10'),
   (2, 'vr25', 'VR25', 1, 100, 'vr25'),
   (3, 'ks40', 'KS40', 2, 160, 'ks40'),
   (4, 'op5', 'OP5', 3, 12, '');
INSERT INTO part (id, name, die_id, user_io_count, pin_count, package_type, temperature, real_speed_grade, speed_grade) VALUES
   (1, 'VR10F256C6', 1, 128, 256, 'FBGA', 'Commercial', '6', '6'),
   (2, 'VR10F256I7', 1, 128, 256, 'FBGA', 'Industrial', '7', '7'),
   (3, 'VR25F484C6', 2, 240, 484, 'FBGA', 'Commercial', '6', '6'),
   (4, 'VR25F484C6ES', 2, 240, 484, 'FBGA', 'Commercial', '6', '6'),
   (5, 'KS40F672C5', 3, 360, 672, 'FBGA', 'Commercial', '5', '5'),
   (6, 'OP5U169C8', 4, 80, 169, 'UBGA', 'Commercial', '8', '8');
INSERT INTO part_compatibility (part_id, compatible_part_id) VALUES (1, 2);
INSERT INTO trait (id, name) VALUES
   (1, 'NOT_LISTED'), (2, 'HAS_HPS'), (3, 'SUPPORTS_PR'), (4, 'LOW_POWER');
INSERT INTO family_trait (family_id, trait_id) VALUES
   (1, 3), (2, 1), (2, 2), (3, 4);
INSERT INTO die_trait (die_id, trait_id) VALUES (2, 3);
INSERT INTO part_trait (part_id, trait_id) VALUES
   (2, 4), (4, 1);
INSERT INTO resource (id, name, user_string) VALUES
   (1, 'lab', 'LABs'), (2, 'dsp', 'DSP Blocks'), (3, 'ram', 'RAM Blocks');
INSERT INTO part_resource (part_id, resource_id, resource_count) VALUES
   (1, 1, 1000), (1, 2, 40), (2, 1, 1000), (2, 2, 40),
   (3, 1, 2500), (3, 2, 100), (3, 3, 200), (5, 1, 4000);
