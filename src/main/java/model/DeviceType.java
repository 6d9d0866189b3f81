package model;

public enum DeviceType {
    PHONE, EMULATOR
}
