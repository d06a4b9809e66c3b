/*
 * Tests entity, relation and property queries on one WriteableDeviceDB that all tests share,
 * filled once with a family, a die and two parts. It then checks DeviceDB reading the installed
 * database with and without the Pro flag. Entities must exist before relations and properties name
 * them, which fixes the order of the steps in fill.
 */
package com.torrazo.infrastructure.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.infrastructure.common.QuartusPrime;
import com.torrazo.infrastructure.devices.IDeviceDB.Comparator;
import com.torrazo.infrastructure.devices.IDeviceDB.EntityType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Entity and property queries over a WriteableDeviceDB filled here, and DeviceDB under Pro.
 */
class DeviceDBTest {

   private static WriteableDeviceDB db;
   private static final List<String> PARTS = List.of("p1", "p2");

   @BeforeAll
   static void fill() throws DeviceDBException {
      db = new WriteableDeviceDB();
      db.addEntity(EntityType.FAMILY, "fam");
      db.addEntity(EntityType.DIE, "d1");
      db.addEntity(EntityType.PART, "p1");
      db.addEntity(EntityType.PART, "p2");
      db.setRelatedEntity(EntityType.FAMILY, "fam", EntityType.DIE, "d1");
      db.setRelatedEntity(EntityType.PART, "p1", EntityType.DIE, "d1");
      // The die and part link is set from the die side here and from the part side for p1; both
      // work, as the family query returning p1 and p2 shows.
      db.setRelatedEntity(EntityType.DIE, "d1", EntityType.PART, "p2");
      db.setPropertyValueForEntity(EntityType.FAMILY, "fam", "display_name", "Fam");
      db.setPropertyValueForEntity(EntityType.DIE, "d1", "dsp_count", "12");
      db.setPropertyValueForEntity(EntityType.PART, "p1", "pin_count", "256");
      db.setPropertyValueForEntity(EntityType.PART, "p2", "pin_count", "484");
      db.setPropertyValueForEntity(EntityType.PART, "p1", "trait", "LOW_POWER");
      // a trait that already exists is linked again
      db.setPropertyValueForEntity(EntityType.FAMILY, "fam", "trait", "LOW_POWER");
      db.setPropertyValueForEntity(EntityType.FAMILY, "fam", "trait", "HAS_HPS");
      db.setPropertyValueForEntity(EntityType.FAMILY, "fam", "alias", "F1");
      // p2 must already exist, because a compatible part naming an absent part is refused.
      db.setPropertyValueForEntity(EntityType.PART, "p1", "compatible_part", "p2");
   }

   @Test
   void readsEntitiesAndRelations() throws DeviceDBException {
      assertEquals(PARTS, db.getEntities(EntityType.PART));
      assertEquals(PARTS, db.getRelatedEntities(EntityType.PART, EntityType.FAMILY, "fam"));
      // The family of p2 is reached through its die d1; no direct family link was set.
      assertEquals(List.of("fam"), db.getRelatedEntities(EntityType.FAMILY, EntityType.PART, "p2"));
      assertEquals(List.of("d1"), db.getRelatedEntities(EntityType.DIE, EntityType.PART, "p1"));
   }

   @Test
   void readsProperties() throws DeviceDBException {
      assertEquals(List.of("Fam"), db.getPropertyValueForEntity(EntityType.FAMILY, "fam", "display_name"));
      assertEquals(List.of("12"), db.getPropertyValueForEntity(EntityType.DIE, "d1", "dsp_count"));
      assertEquals(List.of("F1"), db.getPropertyValueForEntity(EntityType.FAMILY, "fam", "alias"));
      assertEquals(List.of("LOW_POWER", "HAS_HPS"), db.getPropertyValueForEntity(EntityType.FAMILY, "fam", "trait"));
      assertEquals(List.of("p2"), db.getPropertyValueForEntity(EntityType.PART, "p1", "compatible_part"));
      assertEquals(Set.of("LOW_POWER", "HAS_HPS"), new HashSet<>(db.getPropertyValues("trait")));
      // One value per entity, in the order of the list passed: p1 then p2.
      assertEquals(List.of("256", "484"), db.getPropertyValuesForEntities(EntityType.PART, PARTS, "pin_count"));
      assertThrows(DeviceDBException.class, () -> db.getPropertyValues(null));
   }

   @Test
   void selectsEntitiesWithEachComparator() throws DeviceDBException {
      // pin_count is 256 for p1 and 484 for p2, so the threshold 300 splits them.
      assertEquals(List.of("p2"), db.getEntitiesWhere(EntityType.PART, "pin_count", Comparator.GREATER_THAN, "300"));
      assertEquals(List.of("p1"), db.getEntitiesWhere(EntityType.PART, "pin_count", Comparator.LESS_THAN, "300"));
      assertEquals(List.of("p2"), db.getEntitiesWhere(EntityType.PART, "pin_count", Comparator.NOT_EQUAL_TO, "256"));
      // Alias F1 matches f1, so this comparison ignores case.
      assertEquals(List.of("fam"), db.getEntitiesWhere(EntityType.FAMILY, "alias", Comparator.EQUAL_TO, "f1"));
      assertEquals(List.of("fam"), db.getEntitiesWhere(EntityType.FAMILY, "trait", Comparator.EQUAL_TO, "HAS_HPS"));
   }

   @Test
   void filtersAListOfEntities() throws DeviceDBException {
      assertEquals(List.of("p1"),
              db.getSubsetMatchingFilter(PARTS, EntityType.PART, "trait", Comparator.EQUAL_TO, "LOW_POWER"));
      // filterEntities removes the entities that match, the opposite of getSubsetMatchingFilter
      // above.
      assertEquals(List.of("p2"), db.filterEntities(PARTS, EntityType.PART, "trait", Comparator.EQUAL_TO, "LOW_POWER"));
      assertEquals(List.of("p1"),
              db.getSubsetMatchingFilter(List.of("p1"), EntityType.PART, "pin_count", Comparator.LESS_THAN, "500"));
   }

   @Test
   void refusesPropertiesThatDoNotBelong() {
      DeviceDBException wrongTable = assertThrows(DeviceDBException.class,
              () -> db.setPropertyValueForEntity(EntityType.PART, "p1", "dsp_count", "3"));
      // dsp_count belongs to dies, and the message names the die table to use.
      assertTrue(wrongTable.getMessage().contains("using die"));
      assertThrows(DeviceDBException.class, () -> db.setPropertyValueForEntity(EntityType.PART, "p1", "alias", "x"));
      assertThrows(DeviceDBException.class,
              () -> db.setPropertyValueForEntity(EntityType.PART, "p1", "compatible_part", "nopart"));
      // A property the database does not know is refused in queries too.
      assertThrows(DeviceDBException.class, () -> db.getEntitiesWhere(EntityType.PART, "colour", Comparator.EQUAL_TO, "x"));
   }

   @Test
   void readsEachOfTwoColumnsWithTheSameName() throws DeviceDBException {
      String query = "SELECT family.name, die.name FROM family JOIN die ON die.family_id = family.id";
      // Both columns named name are kept, in select order.
      assertEquals(List.of(List.of("fam", "d1")), db.customQuery(query));
      // getQueryResults gives a header row of column names and then each row, with every value
      // followed by a comma.
      assertEquals(List.of("name,name,", "fam,d1,"), db.sqlQueryRunner.getQueryResults(query, null));
   }

   @Test
   void aFileTheKeyedOpenCannotReadIsLeftOpenOnce(@TempDir Path dir) throws Exception {
      // toRealPath resolves links in the temporary path, so it compares equal to the link targets
      // read from /proc/self/fd.
      Path blank = Files.createFile(dir.resolve("blank.db")).toRealPath();
      new SQLQueryRunner().connect(blank.toString(), true);
      try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
         // Counts this process's descriptors whose target is the file; after connect with true,
         // exactly one must remain. This relies on /proc/self/fd, which Linux provides.
         assertEquals(1, handles.filter(fd -> blank.equals(target(fd))).count());
      }
   }

   private static Path target(Path fd) {
      try {
         return Files.readSymbolicLink(fd);
      } catch (IOException e) {
         // A descriptor can close while the folder is being listed; such an entry counts as no
         // match.
         return null;
      }
   }

   @Test
   void proReadsItsOwnDatabase() throws DeviceDBException {
      QuartusPrime.instance().setIsPro(true);
      try {
         assertEquals(List.of("harrier"), new DeviceDB().getEntities(EntityType.FAMILY));
         assertTrue(new DeviceDB().isInstalledFamily("harrier"));
      } finally {
         // Reset in finally so the Pro flag never reaches the check below or other tests.
         QuartusPrime.instance().reset();
      }
      // Outside Pro a new DeviceDB reads the other database, with its three families.
      assertEquals(List.of("vireo", "kestrel", "osprey"), new DeviceDB().getEntities(EntityType.FAMILY));
   }
}
