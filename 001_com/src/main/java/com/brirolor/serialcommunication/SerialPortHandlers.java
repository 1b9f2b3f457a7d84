/*
 * Decodes each incoming frame type and fans the result out to the listener lists held as static
 * fields of SerialPortService. Each handler is tagged with a CommandCodes value, so a
 * MethodTag-driven dispatcher such as AnnotatedDispatcher can find it from bytes 3 and 4 and pass
 * it the whole frame. Handlers read fixed offsets: byte 5 holds the card status, byte 6 a payload
 * length and byte 7 onward the payload. A status value outside the listed cases produces no
 * callback.
 */
package com.brirolor.serialcommunication;

import android.serialport.ClassTag;
import android.serialport.MethodTag;

@ClassTag
public class SerialPortHandlers {
    /**
     * AnnotatedDispatcher instantiates the class through getDeclaredConstructor; since every
     * handler is static, that instance is ignored when they are invoked.
     */
    SerialPortHandlers() {}

    @MethodTag(value = CommandCodes.FP_COLLECT_CODE)
    private static void handleFpCollectResult(byte[] buffer) {

        // Ten bytes is the size of a frame with a one-byte parameter, so shorter frames are
        // ignored; status values 0, 1 and 2 are passed on unchanged.
        if (buffer.length < 10)
            return;
        switch (buffer[7]) {
            case 0x00: {
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners)
                    listener.onFPCollectResult(0);
                break;
            }
            case 0x01: {
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                    listener.onFPCollectResult(1);
                }
                break;
            }
            case 0x02: {
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners)
                    listener.onFPCollectResult(2);
            }

        }
    }

    @MethodTag(value = CommandCodes.FP_INSERT_CODE)
    private static void handleFpInsertResult(byte[] buffer) {
        // No length check here, so the frame must hold at least eight bytes; 0x00 in byte 7
        // reports success and 0x01 failure.
        switch (buffer[7]) {
            case 0x00: {
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                    listener.onFPInsertResult(true);
                }
                break;
            }
            case 0x01:
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                    listener.onFPInsertResult(false);
                }
        }
    }

    @MethodTag(value = CommandCodes.FP_DELETE_CODE)
    private static void handleFpDeleteResult(byte[] buffer) {
        // Same convention as the insert result: 0x00 means success, 0x01 failure, and byte 7 must
        // exist.
        switch (buffer[7]) {
            case 0x00: {
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                    listener.onFPDeleteResult(true);
                }
                break;
            }
            case 0x01:
                for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                    listener.onFPDeleteResult(false);
                }
                break;
        }
    }

    @MethodTag(value = CommandCodes.FP_RECOGNITION_CODE)
    private static void handleFpRecognitionResult(byte[] buffer) {

        if (buffer.length > 9) {
            // Bytes 7 and 8 form a little-endian unsigned value, low byte first: 0x05,0x01 gives
            // 0x0105, which is 261.
            int ret = buffer[7] & 0xFF | (buffer[8] & 0xFF) << 8;
            for (ISerialPortFingerPrintListener listener : SerialPortService.fingerPrintListeners) {
                listener.onFPRecognitionResult(ret);
            }
        }
    }

    @MethodTag(value = CommandCodes.FACE_CODE)
    private static void handleFaceStatus(byte[] buffer) {
        // Byte 8 is the state and byte 7 selects the signal by exact match, so combined bits such
        // as 0x06 are ignored. onResult, onInFaceRange and onOutSwitch receive true for state
        // 0x01, while door switch and tamper are inverted: 0x04 with state 0x00 calls
        // onDoorSwitchStatus(true).
        switch (buffer[8]) {
            case 0x00:
                switch (buffer[7]) {
                    case 0x01: {
                        for (ISerialPortFaceListener listener : SerialPortService.faceListeners)
                            listener.onResult(false);
                        break;
                    }
                    case 0x02: {
                        for (ISerialPortFaceListener listener : SerialPortService.faceListeners)
                            listener.onInFaceRange(false);
                        break;
                    }
                    case 0x04: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners)
                            listener.onDoorSwitchStatus(true);
                        break;
                    }
                    case 0x08: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners)
                            listener.onOutSwitch(false);
                        break;
                    }
                    // As the last inner case it needs no break; the break after the inner switch
                    // ends the 0x00 state branch.
                    case 0x20: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners)
                            listener.onTamperAlways(true);
                    }
                }
                break;
            case 0x01: {
                switch (buffer[7]) {
                    case 0x01: {
                        for (ISerialPortFaceListener listener : SerialPortService.faceListeners) {
                            listener.onResult(true);
                        }
                        break;
                    }
                    case 0x02: {
                        for (ISerialPortFaceListener listener : SerialPortService.faceListeners) {
                            listener.onInFaceRange(true);
                        }
                        break;
                    }
                    case 0x04: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                            listener.onDoorSwitchStatus(false);
                        }
                        break;
                    }
                    case 0x08: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                            listener.onOutSwitch(true);
                        }
                        break;
                    }
                    case 0x20: {
                        for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                            listener.onTamperAlways(false);
                        }
                        break;
                    }
                }
            }
        }
    }

    @MethodTag(value = CommandCodes.KEY_DOWN_CODE)
    private static void handleKeyDown(byte[] buffer) {
        // Byte 7 is passed as the raw signed byte; a frame with fewer than eight bytes throws.
        for (ISerialPortActionListener listener : SerialPortService.actionListeners)
            listener.onPhysicsKeyDown(buffer[7]);
    }

    @MethodTag(value = CommandCodes.LIGHT_POWER_CODE)
    private static void handleLightPower(byte[] buffer) {
        // Both pairs are read big-endian by bytesToInt, unlike the little-endian recognition
        // value: 0x01,0xF4 gives 500. The frame needs at least eleven bytes.
        byte[] batteryStatus = new byte[] { buffer[7], buffer[8] };
        byte[] lightStatus = new byte[] { buffer[9], buffer[10] };
        for (ISerialPortActionListener listener : SerialPortService.actionListeners)
            listener.onLightPowerResult(
                    DeviceIdUtils.bytesToInt(batteryStatus),
                    DeviceIdUtils.bytesToInt(lightStatus));
    }

    @MethodTag(value = CommandCodes.WRITE_DEVICE_ID_CODE)
    private static void handleWriteDeviceId(byte[] buffer) {
        // Here 0x01 means success and 0x00 failure, the reverse of the fingerprint insert and
        // delete codes.
        switch (buffer[7]) {
            case 0x00: {
                for (ISerialPortActionListener listener : SerialPortService.actionListeners)
                    listener.onWriteDeviceIdResult(false);
                break;
            }
            case 0x01: {
                for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                    listener.onWriteDeviceIdResult(true);
                }
                break;
            }
        }
    }

    @MethodTag(value = CommandCodes.READ_DEVICE_ID_CODE)
    private static void handleReadDeviceId(byte[] buffer) {
        // A payload length of 8 marks a valid serial number: bytes 7-14 are decoded in reversed
        // order and a MAC is derived, which is null unless the number gives ten hex digits.
        // Otherwise the same bytes are still decoded and reported as failed with no MAC; both
        // branches need fifteen bytes.
        if (buffer[6] == 0x08) {
            byte[] deviceIdBytes = new byte[8];
            System.arraycopy(buffer, 7, deviceIdBytes, 0, deviceIdBytes.length);
            for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                String sn = DeviceIdUtils.bytesToDeviceId(deviceIdBytes);
                String macAddr = DeviceIdUtils.formatMacAddress(sn);
                listener.onReadDeviceIdResult(true, sn, macAddr);
            }
        } else {
            byte[] deviceIdBytes = new byte[8];
            System.arraycopy(buffer, 7, deviceIdBytes, 0, deviceIdBytes.length);
            String sn = DeviceIdUtils.bytesToDeviceId(deviceIdBytes);
            for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                listener.onReadDeviceIdResult(false, sn, null);
            }
        }
    }

    @MethodTag(value = CommandCodes.CARD_CODE)
    private static void handleCardResult(byte[] buffer) {
        if (!hasPayload(buffer))
            return;
        byte[] bs = new byte[buffer[6]];
        System.arraycopy(buffer, 7, bs, 0, bs.length);
        // The card number is the payload's hex with spaces removed, e.g. 12 AB 34 CD becomes
        // "12AB34CD".
        String cardNumber = HexUtils.toHexString(bs).replace(" ", "");
        // Only status 0x01 reports true; 0x00 and 0x02 both report false.
        switch (buffer[5]) {
            case 0x00: {
                for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                    listener.onCardResult(false, cardNumber);
                }
                break;
            }
            case 0x01: {
                for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                    listener.onCardResult(true, cardNumber);
                }
                break;
            }
            case 0x02: {
                for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
                    listener.onCardResult(false, cardNumber);
                }
                break;
            }
        }
    }

    @MethodTag(value = CommandCodes.BLUETOOTH_CODE)
    private static void handleBluetoothResult(byte[] buffer) {
        if (!hasPayload(buffer))
            return;
        byte[] str = new byte[buffer[6]];
        System.arraycopy(buffer, 7, str, 0, str.length);
        // Decoded with the platform default charset.
        String version = new String(str);
        for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
            listener.onBlueToothResult(version);
        }
    }

    /**
     * Byte 6 is read signed, so lengths of 0x80 and above are negative and rejected; the length
     * must also fit after byte 7, e.g. a 12-byte frame allows at most 5.
     */
    private static boolean hasPayload(byte[] buffer) {
        if (buffer == null || buffer.length < 7)
            return false;
        int len = buffer[6];
        return len >= 0 && len <= buffer.length - 7;
    }

    @MethodTag(value = CommandCodes.VERSION_CODE_CMD)
    private static void handleVersion(byte[] buffer) {
        byte[] bs = new byte[3];
        // Needs at least ten bytes, since the three version characters sit at bytes 7 to 9.
        System.arraycopy(buffer, 7, bs, 0, bs.length);
        String version = new String(bs);
        // 格式化为 x.y.z 形式
        StringBuilder sb = new StringBuilder(version);
        // Inserting at index 2 before index 1 keeps the second index valid: "123" becomes "12.3"
        // and then "1.2.3".
        sb.insert(2, ".");
        sb.insert(1, ".");
        version = sb.toString();
        for (ISerialPortActionListener listener : SerialPortService.actionListeners) {
            listener.onVersion(version);
        }
    }
}
