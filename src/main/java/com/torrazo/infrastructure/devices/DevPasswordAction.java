/*
 * Parses one semicolon-separated entry that unlocks extra device data, then answers whether given
 * device attributes and a version fall inside that entry's filters. The constructor reads the
 * level from the first field and hands the fields to the part or family parser. Each parser reads
 * the action field, stores filter strings and traits, and ends with parseVersion, whose result
 * becomes isValid. The match methods only read what those parsers set, so their answers mean
 * something only after a valid parse. An entry that fails a check keeps its defaults and reports
 * isPasswordValid false.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.infrastructure.common.BuildNumber;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.util.Version;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * +----------------------------------------------------------------------------
 * | Class description
 * |
 * | This class encapsulates an action to take based on unlocking the password
 * | to add temporary data into the Device Family Manager.
 * |
 * +----------------------------------------------------------------------------
 */
public class DevPasswordAction {

  public DevPasswordAction(String line) {
    // String.split drops trailing empty strings, so an entry that ends in empty fields yields
    // fewer fields. A line made only of separators yields none. The length checks below depend on
    // this.
    String[] fields = line.split(FIELD_SEPARATOR);

    if (fields.length > 0) {
      String str = "";

      if (fields.length > PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_LEVEL.column())
        str = fields[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_LEVEL.column()];

      // Field 0 must equal a level name exactly, case included. Otherwise the level stays
      // UNKNOWN_LEVEL, neither parser runs, and isValid stays false.
      if (str.equals(PasswordLevel.PART_LEVEL.toString())) {
        // part level information
        passwordLevel = PasswordLevel.PART_LEVEL;
      } else if (str.equals(PasswordLevel.FAMILY_LEVEL.toString())) {
        // family level information
        passwordLevel = PasswordLevel.FAMILY_LEVEL;
      }
    }
    // Past this check the part parser also needs at least seventeen fields before it reads
    // anything beyond the action, so a short part entry still ends up invalid.
    if (this.isPartLevel() && fields.length > 3) {
      isValid = parsePartPassword(fields);

    } else if (this.isFamilyLevel()) {
      // Family wide component
      isValid = parseFamilyPassword(fields);
    }

  }

  // Password level queries
  public boolean isPartLevel() {
    return (this.passwordLevel == PasswordLevel.PART_LEVEL);
  }

  public boolean isFamilyLevel() {
    return (this.passwordLevel == PasswordLevel.FAMILY_LEVEL);
  }

  public boolean isPasswordValid() {
    return this.isValid;
  }

  // Get action to take
  public boolean isActionListParts() {
    return this.actionListParts;
  }

  public boolean isActionModifyFamilyTrait() {
    return this.actionModifyFamilyTrait;
  }

  // Anything matches "ANY", "", or case-insensitive same family
  public boolean matchFamilyPasswordFilter(String deviceFamily, IVersion quartusVersion, BuildNumber quartusBuild) {
    boolean bFamilyMatch = false;

    // Both the family filter and the version filter must pass; the version check is skipped when
    // the family fails.
    if (matchFamilyFilter(deviceFamily) && (matchVersionFilter(quartusVersion, quartusBuild))) {
      bFamilyMatch = true;
    }

    return bFamilyMatch;
  }

  public boolean matchFamilyFilter(String deviceFamily) {
    // family match
    return (valueMatchesFilter(this.family, deviceFamily));
  }

  public boolean matchDeviceFilter(String deviceName) {
    // device match
    return (valueMatchesFilter(this.device, deviceName));
  }

  public boolean matchFamilyVariantFilter(String deviceFamilyVariant) {
    // family variant match
    return (valueMatchesFilter(this.familyVariant, deviceFamilyVariant));
  }

  public boolean matchPackageTypeFilter(String packageType) {
    // package type match
    return (valueMatchesFilter(this.pkg, packageType));
  }

  public boolean matchSpeedGradeFilter(String speedGrade) {
    // speed grade match
    return (valueMatchesFilter(this.speedGrade, speedGrade));
  }

  public boolean matchPinCountFilter(String pinCount) {
    // pin count match
    return (valueMatchesFilter(this.pinCount, pinCount));
  }

  /**
   * partTrait is set only by parsePartPassword, so this needs a valid part-level entry.
   */
  public boolean matchPartTraitFilter(Collection<String> partTraits) {
    // 3 choices for matching:
    // - "" : match any part (no filter)
    // - "TRAIT1" : must match TRAIT1
    // - "!TRAIT1" : must match any part but those with TRAIT1
    boolean bPartTraitMatch = false;
    int nCountMatchingItem = 0;

    if ((this.partTrait.trait.isEmpty())) {
      bPartTraitMatch = true;
    } else {      
      // Inversion flips the membership result: with "!FOO", a part whose traits contain FOO fails
      // and every other part passes.
      bPartTraitMatch = partTraits.contains(this.partTrait.trait);
      if (this.partTrait.isTraitInverted) {
        bPartTraitMatch = !bPartTraitMatch;
      }
    }
    return bPartTraitMatch;
  }

  public boolean matchTemperatureGradeFilter(String temperatureGrade) {
    // temperature grade match
    return (valueMatchesFilter(this.temperatureGrade, temperatureGrade));
  }

  // Match a Quartus version with release/beta
  public boolean matchVersionFilter(IVersion quartusVersion, BuildNumber quartusBuild) {
    boolean bVersionMatch = false;
    int quartusVersionNumbers[] = quartusVersion.getNumbers();
    // version and buildNumber are set only by a successful parseVersion.
    int versionNumbers[] = this.version.getNumbers();

    // Major and minor must be equal first. For example, an entry of 17.1 against a given 17.1
    // passes this step, but against 18.0 it fails whatever the builds are.
    if (quartusVersionNumbers.length > 1 && versionNumbers.length > 1 && quartusVersionNumbers[0] == versionNumbers[0] && quartusVersionNumbers[1] == versionNumbers[1]) {
      
      int compare_version_result = Version.compare(this.version, quartusVersion);
      // True when the entry's version is the same as or later than the given one.
      boolean versionNewer = (compare_version_result > 0) || (compare_version_result == 0);
      
      // The entry's build must also be at least the given build. Together these mean the entry
      // covers the given version when it is no later than the entry within the same major.minor
      // line.
      if( versionNewer && BuildNumber.compareBuildNum(buildNumber, quartusBuild) >= 0) {
        bVersionMatch = true;
      }
    }

    return bVersionMatch;
  }

  // Filter utility function
  protected boolean valueMatchesFilter(final String strFilterValue, final String strValueToMatch) {
    boolean bValueMatched = false;

    // ANY or a filter match or empty value or not filter = ok
    if (strFilterValue.isEmpty() || strFilterValue.equals(DevPasswordAction.ANY)) {
      bValueMatched = true;
    } else {
      // For example, filter "ANY" matches any value. Filter "any" is not the wildcard and matches
      // only values equal to "any" ignoring case. Filter "abc" matches "ABC".
      bValueMatched = strFilterValue.equalsIgnoreCase(strValueToMatch);
    }
    return bValueMatched;
  }

  // Private parsing of the passwords and components to information
  @SuppressWarnings("empty-statement")
  private boolean parsePartPassword(final String[] tokens) {
    // Reads the action from column 1. Only LIST_PARTS with at least seventeen fields (the version
    // sits in column 16) stores the filters, and the result is whatever parseVersion returns.
    boolean bOK = false;
    int nbTokens = tokens.length;
    String str = "";

    if (nbTokens > PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column())
      str = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column()];

    this.actionListParts = false;

    if (str.equals("LIST_PARTS") && nbTokens > PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_VERSION.column()) {
      // PASSWORD LISTPARTS, modify some parts
      this.actionListParts = true;
      int i = PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PART_TRAIT.column();
      // The trait column becomes a Trait so that a leading "!" is known. The other filter columns
      // stay raw strings for valueMatchesFilter.
      partTrait = parseTrait(tokens[i]);

      // Parse filters values
      this.family = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_FAMILY.column()];
      this.familyVariant = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_FAMILY_VARIANT.column()];
      this.device = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_DEVICE.column()];
      this.pkg = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PKG.column()];
      this.speedGrade = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_SPEED.column()];
      this.temperatureGrade = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_TEMP_GRADE.column()];
      this.pinCount = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_PIN_COUNT.column()];

      bOK = parseVersion(tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_VERSION.column()]);
    }
    return bOK;
  }

  /**
   * Same shape as the part parser but uses FamilyColumnOrder: FAMILY_TRAIT with at least five
   * fields sets the family filter and family trait, and validity comes from parseVersion. The
   * action is column 1 in both layouts, so it is read through PartColumnOrder.
   */
  @SuppressWarnings("empty-statement")
  private boolean parseFamilyPassword(final String[] tokens) {
    boolean bOK = false;
    int nbTokens = tokens.length;
    String str = "";

    if (nbTokens > PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column())
      str = tokens[PartColumnOrder.DEV_PART_PASSWORD_COMPONENT_ACTION.column()];

    // modify family trait
    this.actionModifyFamilyTrait = false;

    if (str.equals("FAMILY_TRAIT") && nbTokens > FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_VERSION.column()) {
      this.actionModifyFamilyTrait = true;

      // parse family
      this.family = tokens[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_FAMILY.column()];

      // family trait to modify/add/remove
      this.familyTrait = parseTrait(tokens[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_FAMILY_TRAIT.column()]);

      bOK = parseVersion(tokens[FamilyColumnOrder.DEV_FAMILY_PASSWORD_COMPONENT_VERSION.column()]);
    }
    return bOK;
  }

  /**
   * familyTrait is set only by parseFamilyPassword, so these two getters need a valid family-level
   * entry.
   */
  public String getFamilyTrait() {
    return this.familyTrait.trait;
  }

  public boolean isFamilyTraitInverted() {
    return this.familyTrait.isTraitInverted;
  }

  /**
   * Splits on commas into release, beta, build and suffix, and needs at least four pieces. The -1
   * limit keeps empty trailing pieces, so "171,,," still counts as four.
   */
  protected boolean parseVersion(String saVersion) {
    boolean bOK = false;
    String[] arrayVersion = saVersion.split(",", -1);

    if (arrayVersion.length > VersionColumnOrder.DEV_VERSION_COMPONENT_BUILD_SUFFIX.column()) {
      this.release = arrayVersion[0];
      // These defaults survive only when the release piece is empty, giving version text "100.99"
      // followed by the beta.
      String version1 = "100";
      String version2 = "99";
      
      // Version must be of the form release/beta as int.int
      // 2 or 30, etc
      if(this.release.length() == 1) {
        version1 = this.release; // version 2 is 2.0, 3 is 3.0 etc.
        version2 = "0";
      } else if (this.release.length() > 1) {
        
        // 60  => 6.0 --> "6", "0");
        // 900 => 90.0 --> "90", "0");
        version1 = this.release.substring(0, this.release.length()-1);
        // For example, release "171" gives "17" and "1", so with an empty beta the version text is
        // "17.1".
        version2 = this.release.substring(this.release.length()-1);
      }
      
      this.beta = arrayVersion[1];
      this.buildNumberStr = arrayVersion[2];
      this.versionSuffix = arrayVersion[3];

      // The suffix is appended directly to the build piece: build "250" with suffix "x" gives
      // "250x".
      this.buildNumber = BuildNumber.create(String.format("%s%s", buildNumberStr, versionSuffix));
      this.version = Version.create(String.format("%s.%s%s", version1, version2, beta));

      bOK = true;
    }
    return bOK;
  }

  // private command methods
  private Trait parseTrait(String value) {
    // An empty value, or one that is not an optional "!" followed only by letters, digits and
    // underscores, returns the default Trait. That Trait is empty and not inverted, which
    // matchPartTraitFilter treats as matching any part.
    Trait t = new Trait();

    if (!value.isEmpty()) {
      Matcher m = traitPattern.matcher(value);

      // matches() needs the whole value to fit, so "A-B" fails, while "!A_B" gives the inverted
      // trait "A_B".
      if (m.matches()) {
        String s_1 = m.group(1);

        t.trait = m.group(2);

        if (t.trait == null) {
          t.trait = "";
        }
        if (s_1 != null && s_1.equals("!")) {
          t.isTraitInverted = true;
        } else {
          t.isTraitInverted = false;
        }

      }
    }
    return t;
  }

  // private member variables
  protected boolean isValid = false;
  /**
   * Stays UNKNOWN_LEVEL when field 0 names neither level; then isPartLevel and isFamilyLevel both
   * return false.
   */
  private PasswordLevel passwordLevel = PasswordLevel.UNKNOWN_LEVEL;
  private boolean actionListParts = false;
  private boolean actionModifyFamilyTrait = false;
  // filters for LIST_PART action
  private String family, familyVariant, device, pkg, speedGrade, temperatureGrade, pinCount;
  /**
   * Parsed from column 9 for part-level entries; left null for family-level ones.
   */
  private Trait partTrait;
  private Trait familyTrait;

  /**
   * Holds a trait name and whether a leading "!" asked for its negation. The defaults mean no
   * trait filter.
   */
  static class Trait {

    public boolean isTraitInverted = false;
    public String trait = "";

    public Trait() {
    }
  }
  
  // ^(!)?([a-zA-Z0-9_]*)$
  private final static Pattern traitPattern = Pattern.compile("(!)?([a-zA-Z0-9_]*)", Pattern.CASE_INSENSITIVE);

  // Split components
  protected String release, buildNumberStr, beta, versionSuffix;
  protected IVersion version;
  protected BuildNumber buildNumber;
  private static final String ANY = "ANY";
  /**
   * Passed to split as a regex, where ";" has no special meaning.
   */
  private static final String FIELD_SEPARATOR = ";";

  // Private parsing ENUM for easy component indexing of the Password Action Entry COL items
  private static enum PartColumnOrder {

    DEV_PART_PASSWORD_COMPONENT_LEVEL(0),
    DEV_PART_PASSWORD_COMPONENT_ACTION(1),
    DEV_PART_PASSWORD_COMPONENT_FAMILY(2),
    DEV_PART_PASSWORD_COMPONENT_FAMILY_VARIANT(3),
    DEV_PART_PASSWORD_COMPONENT_DEVICE(4),
    DEV_PART_PASSWORD_COMPONENT_PKG(5),
    DEV_PART_PASSWORD_COMPONENT_SPEED(6),
    DEV_PART_PASSWORD_COMPONENT_PIN_COUNT(7),
    DEV_PART_PASSWORD_COMPONENT_IO_STANDARD(8),// not used
    DEV_PART_PASSWORD_COMPONENT_PART_TRAIT(9),
    DEV_PART_PASSWORD_COMPONENT_TEMP_GRADE(10),
    DEV_PART_PASSWORD_COMPONENT_FAST_TIMING_CORNER(11), // not used
    DEV_PART_PASSWORD_COMPONENT_SLOW_TIMING_CORNER(12), // not used
    DEV_PART_PASSWORD_COMPONENT_OPERATING_CONDITIONS(13), // not used
    DEV_PART_PASSWORD_COMPONENT_GRADE_REVISION(14),
    DEV_PART_PASSWORD_COMPONENT_FAST_GRADE_REVISION(15),
    /**
     * The version is the last column, so a LIST_PARTS entry needs at least seventeen fields.
     */
    DEV_PART_PASSWORD_COMPONENT_VERSION(16);
    private final int column;

    PartColumnOrder(int c) {
      column = c;
    }

    public int column() {
      return column;
    }
  }

  private static enum FamilyColumnOrder {

    DEV_FAMILY_PASSWORD_COMPONENT_LEVEL(0),
    DEV_FAMILY_PASSWORD_COMPONENT_ACTION(1),
    DEV_FAMILY_PASSWORD_COMPONENT_FAMILY(2),
    DEV_FAMILY_PASSWORD_COMPONENT_FAMILY_TRAIT(3),
    DEV_FAMILY_PASSWORD_COMPONENT_VERSION(4);
    private final int column;

    FamilyColumnOrder(int c) {
      column = c;
    }

    public int column() {
      return column;
    }
  }

  /**
   * parseVersion reads pieces 0 to 3 by literal index in this order and uses only the suffix
   * position for its length check.
   */
  private static enum VersionColumnOrder {

    DEV_VERSION_COMPONENT_RELEASE(0),
    DEV_VERSION_COMPONENT_BETA(1),
    DEV_VERSION_COMPONENT_BUILD(2),
    DEV_VERSION_COMPONENT_BUILD_SUFFIX(3);
    private final int column;

    VersionColumnOrder(int c) {
      column = c;
    }

    public int column() {
      return column;
    }
  }

  // Password Level column 0
  private static enum PasswordLevel {

    /**
     * Field 0 is compared with these names through toString, which returns the constant name.
     * UNKNOWN_LEVEL is never matched because the constructor tests only the other two.
     */
    PART_LEVEL, // table lists a per-part specific restriction or enabled item
    FAMILY_LEVEL, // table lists family wide restriction or enabled items
    UNKNOWN_LEVEL // unknown

  };
}
