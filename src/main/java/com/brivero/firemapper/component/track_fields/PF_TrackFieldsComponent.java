/*
 * Turns a PF_Track into content for a popup: a list of short summary fields and five detail
 * sections. Any other feature gives empty lists. Summary fields appear only for notable conditions
 * such as low battery, a different time zone, movement, poor accuracy, the user's own shared
 * location, a non-GPS source or old data. The sections list most values whatever they are. Speed
 * is treated as metres per second and altitude as metres; both are shown in knots and feet for
 * Level_0 and Level_1 tracks and in km/hr and metres otherwise.
 */
package com.brivero.firemapper.component.track_fields;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivero.firemapper.addons.PF_FieldAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.firemapper.component.popup.view.PF_Section;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class PF_TrackFieldsComponent extends PF_Component implements PF_FieldAddon {
    @Override
    public List<PF_Field> getSummaryFields(Context context, PF_Feature feature) {
        List<PF_Field> fields = new ArrayList<>();
        if (!(feature instanceof PF_Track)) {
            return fields;
        }

        PF_Track aUser = (PF_Track) feature;

        // Role
        if (aUser.role != null) {
            fields.add(new PF_Field("Role", aUser.role, 10, 30));
        }

        // Low Battery
        if (aUser.isLowBattery()) {
            fields.add(new PF_Field("Low Battery", aUser.deviceBattery + "% remaining", PF_StatusLevel.Error, 600, 10));
        }

        // Time Zone
        if (aUser.timeZoneName != null && aUser.timeZoneName.length() > 0) {
            // The offset is compared with this device's offset at the current moment, daylight
            // saving included, and only a mismatch adds a field.
            int currentOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (aUser.timeZoneOffset != currentOffset) {
                fields.add(new PF_Field("User Time-Zone", aUser.getTimeZone() + " (DIFFERENT)", PF_StatusLevel.Error, 610, 15));
            }
        }

        // Speed
        String speed;
        if (aUser.trackCategory == PF_TrackCategory.Level_0 || aUser.trackCategory == PF_TrackCategory.Level_1) {
            // For example, 10 m/s becomes 19 knots (19.44 cut down by the int cast) or 36 km/hr.
            speed = (int) (aUser.speed * 1.94384) + " knots";
        } else {
            speed = (int) (aUser.speed * 3.6) + " km/hr";
        }
        // Speeds above 350 are flagged as invalid, and speeds of 1 or less add no field, so a
        // stationary user shows no speed; a negative bearing is shown without a direction.
        if (aUser.speed > 350) {
            fields.add(new PF_Field("Speed", speed + " (INVALID SPEED)", PF_StatusLevel.Error, 150,90));
        } else if (aUser.speed > 1) {
            if (aUser.bearing < 0) {
                fields.add(new PF_Field("Speed", speed, 150,90));
            } else {
                String cardinal = PF_BearingFormat.getName(8, aUser.bearing);
                fields.add(new PF_Field("Speed", speed + " (" + cardinal + ")", 130,80));
            }
        }

        // Altitude
        if (aUser.altitude > 0) {
            if (aUser.trackCategory == PF_TrackCategory.Level_0 || aUser.trackCategory == PF_TrackCategory.Level_1) {
                // For example, 100 m is rounded to 328 ft.
                fields.add(new PF_Field("Altitude", Math.round(aUser.altitude * 3.28084) + " ft", 160, 70));
            } else {
                fields.add(new PF_Field("Altitude", aUser.altitude + " m", 160, 70));
            }
        }

        // Location Accuracy
        if (aUser.accuracy > 100) {
            fields.add(new PF_Field("Accuracy", (int) aUser.accuracy + "m (Very Poor)", PF_StatusLevel.Error, 700, 40));
        } else if (aUser.accuracy > 50) {
            fields.add(new PF_Field("Accuracy", (int) aUser.accuracy + "m (Poor)", PF_StatusLevel.Warning,700, 60));
        }

        // Reference equality, so this matches only the exact track object held by the service.
        if (PF_MyTrackService.getInstance(context).getTrack() == aUser && PF_Profile.getInstance(context).isLocationSharing()) {
            fields.add(new PF_Field(null, "Location Sharing Enabled", PF_StatusLevel.Success, 750, 120));
        }

        // An Unknown source adds no field; other types not listed here show their own name.
        if (aUser.locationType == PF_LocationType.NetworkGPS) {
            fields.add(new PF_Field("Source", "Network Derived Location", PF_StatusLevel.Warning, 800, 100));
        } else if (aUser.locationType == PF_LocationType.MockedGPS) {
            fields.add(new PF_Field("Source", "Mocked GPS Location", PF_StatusLevel.Warning, 800, 100));
        } else if (aUser.locationType == PF_LocationType.Simulation) {
            fields.add(new PF_Field("Source", "Simulated Location", PF_StatusLevel.Simulation, 800, 100));
        } else if (aUser.locationType != PF_LocationType.Unknown) {
            fields.add(new PF_Field("Source", aUser.locationType.getName(), 800, 100));
        }

        // The last update time is shown only once the track is expired or stale.
        if (aUser.isExpired || aUser.isStale) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            fields.add(new PF_Field("Last Updated", dateFormat.format(aUser.updatedTime), 900, 130));
        }

        return fields;
    }

    @Override
    public List<PF_Section> getDetailSections(Context context, PF_Feature feature) {
        List<PF_Section> sections = new ArrayList<>();
        if (!(feature instanceof PF_Track)) {
            return sections;
        }

        PF_Track track = (PF_Track) feature;

        sections.add(userSection(track));
        sections.add(locationSection(track));
        sections.add(deviceSection(track));
        sections.add(contactSection(track));
        sections.add(timezoneSection(track));
        return sections;
    }

    /**
     * Adds the same kinds of values as the summary but with more cases, so an empty section is
     * possible when nothing applies.
     */
    private PF_Section locationSection(@NonNull PF_Track track) {
        PF_Section section = new PF_Section("Location Information", 50);
        LatLng localLocation;
        localLocation = track.coordinate;

        // GPS information
        if (track.locationType == PF_LocationType.NetworkGPS) {
            section.warning("Location Source", "Network Derived Location");
        } else if (track.locationType == PF_LocationType.MockedGPS) {
            section.warning("Location Source", "Mocked GPS Location");
        } else if (track.locationType == PF_LocationType.Simulation) {
            section.simulation("Location Source", "Simulated Location");
        } else if (track.locationType != PF_LocationType.Unknown) {
            section.info("Location Source", track.locationType.getName());
        }

        // Every positive accuracy gets a line: for example, 8 gives "±8m (Good)", 30 gives "±30m"
        // and 70 gives a warning; 0 or less adds nothing.
        if (track.accuracy > 100) {
            section.error("Accuracy", "±" + (int) track.accuracy + "m (Very Poor)");
        } else if (track.accuracy > 50) {
            section.warning("Accuracy","±" + (int) track.accuracy + "m (Poor)");
        } else if (track.accuracy > 10) {
            section.info("Accuracy", "±" + (int) track.accuracy + "m");
        } else if (track.accuracy > 0) {
            section.info("Accuracy", "±" + (int) track.accuracy + "m (Good)");
        }

        if (track.altitude > 0) {
            if (track.trackCategory == PF_TrackCategory.Level_0 || track.trackCategory == PF_TrackCategory.Level_1) {
                section.info("Altitude", Math.round(track.altitude * 3.28084) + " ft");
            } else {
                section.info("Altitude", track.altitude + " m");
            }
        }

        String speed;
        if (track.trackCategory == PF_TrackCategory.Level_0 || track.trackCategory == PF_TrackCategory.Level_1) {
            speed = (int) (track.speed * 1.94384) + " knots";
        } else {
            speed = (int) (track.speed * 3.6) + " km/hr";
        }

        if (track.speed > 350) {
            section.error("Speed", speed + " (INVALID SPEED)");
        } else if (track.speed > 1) {
            if (track.bearing < 0) {
                section.info("Speed", speed);
            } else {
                String cardinal = PF_BearingFormat.getName(8, track.bearing);
                section.info("Speed", speed + " (" + cardinal + ")");
            }
        }

        // Expired takes precedence, so a track that is both expired and stale shows only the
        // error.
        if (track.isExpired) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            section.error("Expired Track", "Last Updated " + dateFormat.format(track.updatedTime));
        } else if (track.isStale) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            section.warning("Stale Track", "Last Updated " + dateFormat.format(track.updatedTime));
        }

        return section;
    }

    private PF_Section userSection(PF_Track track) {
        PF_Section section = new PF_Section("User Information", 60);
        section.info("First Name", track.firstName);
        section.info("Last Name", track.lastName);
        section.info("Role", track.role);
        section.info("Organisation", track.organisation);
        return  section;
    }

    private PF_Section deviceSection(PF_Track track) {
        PF_Section section = new PF_Section("Device Information", 70);
        String deviceName = track.deviceName;
        String deviceType = track.deviceType;

        // Device type, status and OS appear only when a device name is present, but the app
        // version is always added.
        if (deviceName != null && deviceName.length() > 0) {
            // Objects.equals also covers a null type; when the name equals the type it is shown
            // once, otherwise on two lines.
            if (Objects.equals(deviceName, deviceType)) {
                section.info("Device Type", deviceType);
            } else {
                section.info("Device Type", deviceName + "\n" + deviceType);
            }

            int battery = track.deviceBattery;
            String deviceState = track.deviceStatus;
            // A battery value outside 1 to 100, such as 0 or -1, adds no status line.
            if (battery > 0 &&  battery <= 100) {
                if (track.isLowBattery()) {
                    section.error("Device Status", battery + "% remaining\n" + deviceState);
                } else {
                    section.info("Device Status", battery + "% remaining\n" + deviceState);
                }
            }

            section.info("Operating System", track.osVersion);
        }

        section.info("Application Version", track.appVersion);

        return  section;
    }

    private PF_Section timezoneSection(PF_Track aUser) {
        PF_Section section = new PF_Section("Timezone Information", 80);
        String timezoneName = aUser.timeZoneName;
        // With no time zone name the section is returned empty; otherwise the offset check matches
        // the summary's.
        if (timezoneName != null && timezoneName.length() > 0) {
            int currentOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            if (aUser.timeZoneOffset == currentOffset) {
                section.info("Current User Time-Zone", aUser.getTimeZone());
            } else {
                section.error("Current User Time-Zone", aUser.getTimeZone() + " (This user is on a different time zone compared to your device!)");
            }
        }

        return  section;
    }

    private PF_Section contactSection(PF_Track aUser) {
        PF_Section section = new PF_Section("Contact Information", 90);
        section.info("Phone Number", aUser.phoneNumber);
        return section;
    }
}
