-- Stand-in sample data of the Pro device database, loaded over device_schema.sql into
-- common/devinfo/device_pro.db by the Maven build.
INSERT INTO family (id, name, display_name, install_dir, is_default) VALUES
   (1, 'harrier', 'Harrier', 'harrier', 1);
INSERT INTO die (id, name, display_name, family_id, dsp_count, base_device_debug_name) VALUES
   (1, 'hr60', 'HR60', 1, 400, 'hr60');
INSERT INTO part (id, name, die_id, user_io_count, pin_count, package_type, temperature, real_speed_grade, speed_grade) VALUES
   (1, 'HR60F1152E2', 1, 600, 1152, 'FBGA', 'Extended', '2', '2');
