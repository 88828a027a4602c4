package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService.ServiceDeviceState;
import fenronor.pd.service.api.poi.POI;
import fenronor.pd.service.api.userstate.UserStateCategory;
import fenronor.pd.service.api.userstate.UserStateData;
import fenronor.pd.service.api.userstate.UserStateStatus;
import fenronor.pd.service.api.userstate.activity.ActivityUserStateData;
import fenronor.pd.service.api.userstate.activity.AsleepUserStateData;
import fenronor.pd.service.api.userstate.activity.BicycleUserStateData;
import fenronor.pd.service.api.userstate.activity.DrivingUserStateData;
import fenronor.pd.service.api.userstate.activity.RunningUserStateData;
import fenronor.pd.service.api.userstate.activity.WalkingUserStateData;
import fenronor.pd.service.api.userstate.location.AirportUserStateData;
import fenronor.pd.service.api.userstate.location.DogParkUserStateData;
import fenronor.pd.service.api.userstate.location.FootballStadiumUserStateData;
import fenronor.pd.service.api.userstate.location.FuelStationUserStateData;
import fenronor.pd.service.api.userstate.location.GolfUserStateData;
import fenronor.pd.service.api.userstate.location.GymUserStateData;
import fenronor.pd.service.api.userstate.location.HomeUserStateData;
import fenronor.pd.service.api.userstate.location.HospitalUserStateData;
import fenronor.pd.service.api.userstate.location.HotelUserStateData;
import fenronor.pd.service.api.userstate.location.LocationUserStateData;
import fenronor.pd.service.api.userstate.location.OfficeUserStateData;
import fenronor.pd.service.api.userstate.location.ParkingLotUserStateData;
import fenronor.pd.service.api.userstate.location.PlaceOfWorshipUserStateData;
import fenronor.pd.service.api.userstate.location.PoiUserStateData;
import fenronor.pd.service.api.userstate.location.PoliceUserStateData;
import fenronor.pd.service.api.userstate.location.RailwayStationUserStateData;
import fenronor.pd.service.api.userstate.location.SchoolUserStateData;
import fenronor.pd.service.api.userstate.location.ShoppingMallUserStateData;
import fenronor.pd.service.api.userstate.location.SportsUserStateData;
import fenronor.pd.service.api.userstate.location.UniversityUserStateData;
import fenronor.pd.service.userstate.ActivityStateModel;
import fenronor.pd.service.userstate.LocationStateModel;
import fenronor.pd.service.userstate.UserStateItem;

import android.location.Location;

public final class UserStateDataFactory {
    private static long stringKey = -1220431132220222664L;
    private static int sequenceCounter = 0;
    private static int sequenceIndex = 1;
    private ServiceDeviceState service;

    public UserStateDataFactory(ServiceDeviceState mobilityService) {
        this.service = mobilityService;
    }

    public final UserStateData createData(UserStateItem userStateItem, Object... args) {
        UserStateCategory category = userStateItem.getCategory();
        switch (category == UserStateCategory.Activity ? 'Y' : '\u001e') {
            case '\u001e':
                switch (category == UserStateCategory.Location ? '\u0001' : '\u0000') {
                    case '\u0001':
                        sequenceCounter = (sequenceIndex + 91) % 128;
                        switch (sequenceCounter % 2 != 0 ? '\u0001' : '\u0000') {
                            case '\u0001':
                                return createLocationData(userStateItem, args);
                            default:
                                return createLocationData(userStateItem, args);
                        }
                    default:
                        throw new IllegalStateException(decodeString("").intern());
                }
            default:
                return createActivityData(userStateItem);
        }
    }

    private Location currentLocation() {
        Location location = this.service.getLastLocation();
        if (location == null) {
            location = new Location("");
            location.setLatitude(-1000.0d);
            location.setLongitude(-1000.0d);
        }
        return location;
    }

    // Unmasks the encoded chars, then XORs each one after the 4-char header with the header and the key stream.
    private static String decodeString(String from) {
        char[] toShuffle;
        sequenceIndex = (sequenceCounter + 119) % 128;
        switch (sequenceIndex % 2 == 0 ? '\u0001' : '\u0000') {
            case '\u0000':
                toShuffle = from.toCharArray();
                break;
            default:
                toShuffle = from.toCharArray();
                break;
        }
        char[] shuffleByMask = CharShuffler.shuffleByMask(stringKey, toShuffle);
        int index = 4;
        while (true) {
            switch (index < shuffleByMask.length ? 'A' : '\u001d') {
                case '\u001d':
                    return new String(shuffleByMask, 4, shuffleByMask.length - 4);
                default:
                    char current = shuffleByMask[index];
                    shuffleByMask[index] = (char) ((int) (((long) (shuffleByMask[index % 4] ^ current)) ^ (stringKey * ((long) (index - 4)))));
                    index++;
                    break;
            }
        }
    }

    private ActivityUserStateData createActivityData(UserStateItem userStateItem) {
        Location currentLocation = currentLocation();
        switch (((ActivityStateModel) userStateItem.stateModel).activityType) {
            case DRIVING:
                return new DrivingUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude());
            case CYCLING:
                return new BicycleUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude());
            case WALKING:
                return new WalkingUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude());
            case RUNNING:
                return new RunningUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude());
            case ASLEEP:
                return new AsleepUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude());
            default:
                throw new IllegalStateException(decodeString("").intern());
        }
    }

    private LocationUserStateData createLocationData(UserStateItem userStateItem, Object... args) {
        Location currentLocation = currentLocation();
        switch (((LocationStateModel) userStateItem.stateModel).locationType) {
            case HOME:
                return new HomeUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude(), this.service.getHomePlace().getLat(), this.service.getHomePlace().getLon());
            case OFFICE:
                return new OfficeUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, currentLocation.getLatitude(), currentLocation.getLongitude(), this.service.getOfficePlace().getLat(), this.service.getOfficePlace().getLon());
            default:
                return createPoiData(userStateItem, args);
        }
    }

    private PoiUserStateData createPoiData(UserStateItem userStateItem, Object... args) {
        Location location;
        String poiName = "";
        String poiTags = "";
        boolean special = false;
        poiSource:
        switch (userStateItem.status == UserStateStatus.UNKNOWN ? '\u0000' : '\u0001') {
            case '\u0001':
                sequenceIndex = (sequenceCounter + 81) % 128;
                // A known status requires the POI as the second argument
                switch (args != null ? '\u0001' : '\u0000') {
                    case '\u0001':
                        switch (args.length == 2 ? '\f' : 'A') {
                            case '\f':
                                location = currentLocation();
                                POI poi = (POI) args[1];
                                poiName = poi.getName();
                                poiTags = poi.getTags();
                                special = poi.isSpecial();
                                break poiSource;
                            default:
                        }
                    default:
                        throw new IllegalStateException(decodeString("").intern());
                }
            default:
                location = new Location("");
                location.setLatitude(0.0d);
                location.setLongitude(0.0d);
                break;
        }
        switch (((LocationStateModel) userStateItem.stateModel).locationType) {
            case SCHOOL:
                return new SchoolUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case MALL:
                return new ShoppingMallUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case DOG_PARK:
                return new DogParkUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case PLACE_OF_WORSHIP:
                return new PlaceOfWorshipUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case POLICE_STATION:
                return new PoliceUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case PARKING_LOT:
                return new ParkingLotUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case FOOTBALL_STADIUM:
                return new FootballStadiumUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case GYM:
                return new GymUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case HOTEL:
                return new HotelUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case AIRPORT:
                return new AirportUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case SPORTS:
                return new SportsUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case RAILWAY_STATION:
                return new RailwayStationUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case UNIVERSITY:
                return new UniversityUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case HOSPITAL:
                return new HospitalUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case GOLF:
                return new GolfUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            case FUEL_STATION:
                return new FuelStationUserStateData(userStateItem.status, System.currentTimeMillis(), userStateItem.stateModel.confidence, location.getLatitude(), location.getLongitude(), poiName, poiTags, special);
            default:
                throw new IllegalStateException(decodeString("").intern());
        }
    }
}
