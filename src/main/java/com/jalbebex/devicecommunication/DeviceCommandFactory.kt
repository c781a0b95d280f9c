/*
 * Maps a device profile to the list of commands that can be sent to that device, and finds one
 * command by name within that list. Every lookup reads one shared, read-only table held in the
 * companion object, keyed by a pair of model id and firmware version. getCommands chooses the key,
 * falling back to the default entry, and returns that key's list. getCommand calls getCommands and
 * then searches the result by name, so both methods depend on the same key choice. The table never
 * changes after it is built, so the methods can be called in any order.
 */
package com.jalbebex.devicecommunication

import base.hubble.database.DeviceProfile
import com.jalbebex.devicecommunication.impl.CommandType
import com.jalbebex.devicecommunication.impl.DeviceCommand

/**
 * Instances carry no fields of their own; every instance reads the same companion table, so
 * separate factory objects always return the same results for the same arguments.
 */
class DeviceCommandFactory {

    /**
     * Holding the table in the companion means it is built once, when the class is first
     * initialized, and not once per factory instance.
     */
    companion object {


        /**
         * Table from a Pair of model id and firmware version to that combination's commands. Pair
         * compares its two components with equals, so a lookup with a newly built Pair matches a
         * key when both strings are equal. Only the Pair("0", "default") key exists, so every
         * lookup ends up at this one list. Each DeviceCommand is built from two strings and a
         * CommandType of getter, setter or instruction. In most entries the two strings are
         * identical, but some differ, such as the temperature-enable entries and the entries whose
         * second string is two characters long. List order matters to getCommand: it takes the
         * first entry with a matching name, so an earlier entry shadows any later one with the
         * same name.
         */
        private val commandMap = mapOf(
            Pair("0", "default") to listOf(
                DeviceCommand("get_firmware_version", "get_firmware_version", CommandType.getter),
                DeviceCommand("get_cam_park", "get_cam_park", CommandType.getter),
                DeviceCommand("set_cam_park", "set_cam_park", CommandType.setter),
                DeviceCommand("get_park_timer", "get_park_timer", CommandType.getter),
                DeviceCommand("set_park_timer", "set_park_timer", CommandType.setter),
                DeviceCommand("get_time_zone", "get_time_zone", CommandType.getter),
                DeviceCommand("set_time_zone", "set_time_zone", CommandType.setter),
                DeviceCommand("get_adaptive_bitrate", "get_adaptive_bitrate", CommandType.getter),
                DeviceCommand("set_adaptive_bitrate", "set_adaptive_bitrate", CommandType.setter),
                DeviceCommand("get_video_bitrate", "get_video_bitrate", CommandType.getter),
                DeviceCommand("set_video_bitrate", "set_video_bitrate", CommandType.setter),
                DeviceCommand("set_server_auth", "set_server_auth", CommandType.setter),
                DeviceCommand(
                    "set_motion_sensitivity",
                    "set_motion_sensitivity",
                    CommandType.setter
                ),
                DeviceCommand(
                    "get_motion_sensitivity",
                    "get_motion_sensitivity",
                    CommandType.getter
                ),
                DeviceCommand("get_resolution", "get_resolution", CommandType.getter),
                DeviceCommand("set_resolution", "set_resolution", CommandType.setter),
                DeviceCommand("setup_wireless_save", "setup_wireless_save", CommandType.setter),
                DeviceCommand("value_temperature", "value_temperature", CommandType.getter),
                DeviceCommand("get_udid", "get_udid", CommandType.getter),
                DeviceCommand("start_sd_recording", "start_sd_recording", CommandType.instruction),
                DeviceCommand("stop_sd_recording", "stop_sd_recording", CommandType.instruction),
                DeviceCommand("get_mac_address", "get_mac_address", CommandType.getter),
                DeviceCommand("get_soc_version", "get_soc_version", CommandType.getter),
                DeviceCommand(
                    "get_temp_hi_enabled",
                    "get_temp_hi_enable",
                    CommandType.getter
                ),
                DeviceCommand(
                    "get_temp_lo_enabled",
                    "get_temp_lo_enable",
                    CommandType.getter
                ),
                DeviceCommand(
                    "set_temp_hi_enabled",
                    "set_temp_hi_enable",
                    CommandType.setter
                ),
                DeviceCommand(
                    "set_temp_lo_enabled",
                    "set_temp_lo_enable",
                    CommandType.setter
                ),
                DeviceCommand(
                    "get_temp_hi_threshold",
                    "get_temp_hi_threshold",
                    CommandType.getter
                ),
                DeviceCommand(
                    "set_temp_hi_threshold",
                    "set_temp_hi_threshold",
                    CommandType.setter
                ),
                DeviceCommand(
                    "get_temp_low_threshold",
                    "get_temp_lo_threshold",
                    CommandType.getter
                ),
                DeviceCommand(
                    "set_temp_low_threshold",
                    "set_temp_lo_threshold",
                    CommandType.setter
                ),
                DeviceCommand("get_version", "get_version", CommandType.getter),
                DeviceCommand("set_master_key", "set_master_key", CommandType.setter),
                DeviceCommand("restart_system", "restart_system", CommandType.instruction),
                DeviceCommand("reset_factory", "reset_factory", CommandType.instruction),
                DeviceCommand("get_brightness", "get_brightness", CommandType.getter),
                DeviceCommand("set_brightness", "set_brightness", CommandType.setter),
                DeviceCommand("set_contrast", "set_contrast", CommandType.setter),
                DeviceCommand("get_contrast", "get_contrast", CommandType.getter),
                DeviceCommand("set_brightness", "set_brightness", CommandType.setter),
                DeviceCommand("device_setting", "device_setting", CommandType.instruction),
                DeviceCommand(
                    "camera_parameter_setting",
                    "camera_parameter_setting",
                    CommandType.getter
                ),
                DeviceCommand("get_wifi_strength", "get_wifi_strength", CommandType.getter),
                DeviceCommand("set_motion_area&grid=1x1&zone=00", "set_motion_area&grid=1x1&zone=00", CommandType.instruction),
                DeviceCommand("set_motion_area&grid=1x1&zone=", "set_motion_area&grid=1x1&zone=", CommandType.instruction),
                DeviceCommand("get_motion_area", "get_motion_area", CommandType.getter),
                DeviceCommand("move_left", "move_left", CommandType.instruction),
                DeviceCommand("move_right", "move_right", CommandType.instruction),
                DeviceCommand("move_backward", "move_backward", CommandType.instruction),
                DeviceCommand("move_forward", "move_forward", CommandType.instruction),
                DeviceCommand("vox_get_threshold", "vox_get_threshold", CommandType.getter),
                DeviceCommand("vox_set_threshold", "vox_set_threshold", CommandType.setter),
                DeviceCommand("vox_enable", "vox_enable", CommandType.instruction),
                DeviceCommand("vox_disable", "vox_disable", CommandType.instruction),
                DeviceCommand("vox_get_status", "vox_get_status", CommandType.getter),
                DeviceCommand("value_flipup", "value_flipup", CommandType.getter),
                DeviceCommand("set_flipup", "set_flipup", CommandType.setter),
                DeviceCommand("get_spk_volume", "get_spk_volume", CommandType.getter),
                DeviceCommand("set_spk_volume", "set_spk_volume", CommandType.setter),
                DeviceCommand("enable_telnet", "enable_telnet", CommandType.instruction),
                DeviceCommand("get_recording_parameter", "get_recording_parameter", CommandType.getter),
                DeviceCommand("set_recording_parameter", "set_recording_parameter", CommandType.setter),
                DeviceCommand("set_static_ip", "set_static_ip", CommandType.setter),
                DeviceCommand("mini_device_status", "mini_device_status", CommandType.getter),
                DeviceCommand("get_flicker", "get_flicker", CommandType.getter),
                DeviceCommand("set_flicker", "set_flicker", CommandType.setter),
                DeviceCommand("get_image_snapshot", "get_image_snapshot", CommandType.getter),
                DeviceCommand("get_image_snapshot", "get_image_snapshot", CommandType.getter),
                DeviceCommand("set_led_func", "set_led_func", CommandType.setter),
                DeviceCommand("get_led_func", "get_led_func", CommandType.getter),
                DeviceCommand("set_ir_pwm", "set_ir_pwm", CommandType.setter),
                DeviceCommand("get_ir_pwm", "get_ir_pwm", CommandType.getter),
                DeviceCommand("set_night_vision", "set_night_vision", CommandType.setter),
                DeviceCommand("get_night_vision", "get_night_vision", CommandType.getter),
                DeviceCommand("lr_stop", "lr_stop", CommandType.instruction),
                DeviceCommand("fb_stop", "fb_stop", CommandType.instruction),
                DeviceCommand("get_location", "get_location", CommandType.getter),
                DeviceCommand("set_bark_gps_settings", "set_bark_gps_settings", CommandType.getter),
                DeviceCommand("set_fence_settings", "set_fence_settings", CommandType.getter),
                DeviceCommand("activate_fence", "activate_fence", CommandType.getter),
                DeviceCommand("set_ir_on", "set_ir_on", CommandType.instruction),
                DeviceCommand("stop_stream", "stop_stream", CommandType.instruction),
                DeviceCommand("set_ir_off", "set_ir_off", CommandType.instruction),
                DeviceCommand("c=1", "c=1", CommandType.setter),
                DeviceCommand("c=2", "c=2", CommandType.setter),
                DeviceCommand("c=3", "c=3", CommandType.setter),
                DeviceCommand("c=4", "c=4", CommandType.setter),
                DeviceCommand("c=5", "c=5", CommandType.setter),
                DeviceCommand("c=6", "c=6", CommandType.setter),
                DeviceCommand("c=7", "c=7", CommandType.setter),
                DeviceCommand("c=8", "c=8", CommandType.setter),
                DeviceCommand("c=9", "c=9", CommandType.setter),
                DeviceCommand("c=10", "c=10", CommandType.setter),
                DeviceCommand("c=11", "c=11", CommandType.setter),
                DeviceCommand("c=12", "c=12", CommandType.setter),
                DeviceCommand("c=14", "c=14", CommandType.setter),
                DeviceCommand("c=15", "c=15", CommandType.setter),
                DeviceCommand("reward_tone1", "reward_tone1", CommandType.instruction),
                DeviceCommand("reward_tone2", "reward_tone2", CommandType.instruction),
                DeviceCommand("take_photo", "take_photo", CommandType.instruction),
                DeviceCommand("stop_recording", "stop_recording", CommandType.instruction),
                DeviceCommand("start_recording", "start_recording", CommandType.instruction),
                DeviceCommand("wifidirect_mode", "wifidirect_mode", CommandType.instruction),
                DeviceCommand("take_snapshot", "take_snapshot", CommandType.instruction),
                DeviceCommand("SHC_GET_SSID", "6A", CommandType.instruction),
                DeviceCommand("SHC_TAKE_PHOTO", "67", CommandType.instruction),
                DeviceCommand("SHC_START_VIDEO", "68", CommandType.instruction),
                DeviceCommand("SHC_TORCH_ON", "66", CommandType.instruction),
                DeviceCommand("SHC_PLAY_TONE", "65", CommandType.instruction),
                DeviceCommand("SHC_PLAY_TONE2", "64", CommandType.instruction),
                DeviceCommand("SHC_GET_LOCATION", "69", CommandType.instruction),
                DeviceCommand("SHC_GET_BATTERY", "6B", CommandType.instruction),
                DeviceCommand("SHC_GET_SD_FREE", "6C", CommandType.instruction),
                DeviceCommand("SHC_CLEAR_DATA", "FF", CommandType.instruction),
                DeviceCommand("SHC_SET_TRACKING", "01", CommandType.instruction),
                DeviceCommand("SHC_SET_GEO_FENCING", "0A", CommandType.instruction),
                DeviceCommand("SHC_SET_FENCE_COORDINATES", "0B", CommandType.instruction)
            )
        )
    }

    /// Returns commands based on the model and firmware version, falling back to the default set.
    fun getCommands(profile: DeviceProfile?):List<DeviceCommand>? {
        // A profile's own key is used only when the map holds an exact Pair of its modelId and
        // firmwareVersion. A null profile, or a model or firmware pair with no entry, falls back
        // to Pair("0", "default"). For example, a profile with modelId "5" and any firmware gets the
        // default list, because the map has no other key.
        val key =
            if (profile == null || !commandMap.containsKey(Pair(profile.modelId, profile.firmwareVersion)))
                // The fallback key must stay present in commandMap. If it were renamed or removed,
                // every profile that falls back, including a null profile, would get null from the
                // lookup below.
                Pair("0", "default")
            else Pair(profile.modelId, profile.firmwareVersion)
        // The key is either one that containsKey has just confirmed or the default key that the
        // table holds. So with the current table this lookup always yields a list, even though the
        // return type still lets callers receive null.
        return commandMap[key]
    }

    /**
     * Looks up a single command for a profile by its name. The profile parameter is non-null here,
     * so the null-profile branch in getCommands is reached only when that method is called
     * directly.
     */
    fun getCommand(profile: DeviceProfile, name: String):DeviceCommand?{
        // Uses the same key choice as getCommands, so a profile with an unlisted model or firmware
        // pair is still searched against the default list.
        val commands = getCommands(profile)
        // Null is returned only when the chosen list is null or empty. With the current table
        // neither case occurs, because the default list has entries.
        return if(commands != null && commands.size>0)
            // first scans in list order and returns the earliest entry whose name equals the
            // argument, using case-sensitive String equality. When no entry matches, first throws
            // NoSuchElementException instead of returning null. A caller passing a name that is
            // not in the list must therefore catch that exception or make sure the name exists
            // before calling.
            commands.first { it.name == name }
        else null
    }
}
