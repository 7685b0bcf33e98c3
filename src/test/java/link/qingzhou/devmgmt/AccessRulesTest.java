/*
 * Tests GuardRuleService.checkCanpass with its mappers and user service replaced by Mockito mocks
 * set through reflection. The rules and leaves lists act as live stored data: tests add to or edit
 * them between assertions, and each mapper call sees their current state. Rule periods are built
 * from the current clock and clamped to today, so the tests hold at any hour. The last test also
 * drives UserServiceImpl.checkUserToDevice with mocked location and device mappers.
 */
package link.qingzhou.devmgmt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import link.qingzhou.bo.IdNameBO;
import link.qingzhou.device.service.GuardRuleService;
import link.qingzhou.device.service.UserService;
import link.qingzhou.device.service.impl.UserServiceImpl;
import link.qingzhou.entity.DeviceDO;
import link.qingzhou.entity.DoorDO;
import link.qingzhou.entity.GuardRuleDO;
import link.qingzhou.entity.LeaveInfoDO;
import link.qingzhou.entity.UserForDeviceDO;
import link.qingzhou.entity.UserLocationDO;
import link.qingzhou.mapper.DeviceDOMapper;
import link.qingzhou.mapper.DoorDOMapper;
import link.qingzhou.mapper.GuardRuleDOMapper;
import link.qingzhou.mapper.LeaveInfoDOMapper;
import link.qingzhou.mapper.UserLocationDOMapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the access decision (GuardRuleService.checkCanpass) rests on: rule days, periods and devices, deny
 * before allow, roles, departments and user types, leave windows, and the user's device, door and location rights.
 */
class AccessRulesTest {
    /**
     * DEVICE is the qzId the check is made at; STUDENT and TEACHER are role ids.
     */
    static final long DEVICE = 70L, STUDENT = 5L, TEACHER = 6L;

    final GuardRuleDOMapper ruleMapper = mock(GuardRuleDOMapper.class);
    final LeaveInfoDOMapper leaveMapper = mock(LeaveInfoDOMapper.class);
    final DoorDOMapper doorMapper = mock(DoorDOMapper.class);
    final UserService userService = mock(UserService.class);
    final GuardRuleService service = new GuardRuleService();
    final List<GuardRuleDO> rules = new ArrayList<>();
    final List<LeaveInfoDO> leaves = new ArrayList<>();

    @BeforeEach
    void wire() {
        ReflectionTestUtils.setField(service, "guardRuleDOMapper", ruleMapper);
        ReflectionTestUtils.setField(service, "leaveInfoDOMapper", leaveMapper);
        ReflectionTestUtils.setField(service, "doorDOMapper", doorMapper);
        ReflectionTestUtils.setField(service, "userService", userService);
        // Each call gets a fresh copy, so edits made after stubbing are seen, and the service
        // cannot change the lists the test holds.
        when(ruleMapper.selectAll()).thenAnswer(i -> new ArrayList<>(rules));
        when(leaveMapper.selectList(any())).thenAnswer(i -> new ArrayList<>(leaves));
        // By default the user has one device whose qzId is DEVICE, so device rights pass unless a
        // test overrides this stub.
        when(userService.checkUserToDevice(anyLong())).thenReturn(Collections.singletonList(device("0E:00:00:00:00:70", DEVICE, 0)));
    }

    static DeviceDO device(String mac, long qzId, int control) {
        DeviceDO d = new DeviceDO(mac);
        d.setQzDeviceId(qzId);
        d.setControl(control);
        return d;
    }

    static IdNameBO idName(long id) {
        IdNameBO bo = new IdNameBO();
        bo.setId(id);
        return bo;
    }

    /**
     * The id is always 7, which matches the leave's leaveerId and the location's userId below.
     */
    static UserForDeviceDO user(long role, Integer stuStatus, long dept) {
        UserForDeviceDO u = new UserForDeviceDO();
        u.setId(7L);
        u.setRoles(Collections.singletonList(idName(role)));
        u.setDepts(Collections.singletonList(idName(dept)));
        u.setStuStatus(stuStatus);
        return u;
    }

    /**
     * Seconds since local midnight; for example, 14:30:05 gives 52205.
     */
    static long secondsOfDay() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 3600L + c.get(Calendar.MINUTE) * 60L + c.get(Calendar.SECOND);
    }

    /** a period of today around now */
    static Date[] aroundNow() {
        long now = System.currentTimeMillis(), s = secondsOfDay();
        // The start is at most 30 minutes back but not before 00:00:01; the end is at most 30
        // minutes ahead but not past 23:59:58. At 00:10:00 (s=600) that gives 00:00:01 to
        // 00:40:00.
        return new Date[]{new Date(now - Math.min(1800, s - 1) * 1000), new Date(now + Math.min(1800, 86399 - s - 1) * 1000)};
    }

    /** a period of today that does not hold now */
    static Date[] awayFromNow() {
        long now = System.currentTimeMillis(), s = secondsOfDay();
        // More than an hour into the day, the period runs from 00:00:01 to 30 minutes ago;
        // otherwise it runs from 30 minutes ahead to 23:59:58. At 00:10:00 that is 00:40:00 to
        // 23:59:58.
        return s > 3600 ? new Date[]{new Date(now - (s - 1) * 1000), new Date(now - 1800_000)}
                : new Date[]{new Date(now + 1800_000), new Date(now + (86398 - s) * 1000)};
    }

    /**
     * Each rule is enabled, applies to the STUDENT role on all seven days at DEVICE only, and is
     * added to the live rules list.
     */
    GuardRuleDO rule(boolean allow, Date[] period) {
        GuardRuleDO r = new GuardRuleDO();
        r.setAllowedPass(allow);
        r.setEnableFlag(true);
        r.setRoleIds(Collections.singletonList(STUDENT));
        r.setDayOfWeeks(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        r.setDeviceIds(Collections.singletonList(DEVICE));
        r.setTimeBegin(period[0]);
        r.setTimeEnd(period[1]);
        rules.add(r);
        return r;
    }

    boolean pass(UserForDeviceDO user) {
        return service.checkCanpass(user, DEVICE);
    }

    @Test
    void aRuleCountsOnlyOnItsDaysWithinItsPeriodAtItsDevicesWhileEnabled() {
        UserForDeviceDO student = user(STUDENT, 1, 1);
        GuardRuleDO r = rule(true, aroundNow());
        assertTrue(pass(student));
        // DAY_OF_WEEK runs 1 to 7, so %7+1 is always tomorrow: 7 becomes 1 and 3 becomes 4.
        r.setDayOfWeeks(Collections.singletonList(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1));
        assertFalse(pass(student), "not today");
        r.setDayOfWeeks(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
        r.setDeviceIds(Collections.singletonList(DEVICE + 1));
        assertFalse(pass(student), "another device");
        r.setDeviceIds(Collections.singletonList(DEVICE));
        r.setEnableFlag(false);
        assertFalse(pass(student), "disabled");
        // The disabled rule is removed so that only the period decides the next result.
        rules.clear();
        rule(true, awayFromNow());
        assertFalse(pass(student), "outside the period");
    }

    @Test
    void denyGoesBeforeAllowAndNoMatchingRuleMeansNo() {
        UserForDeviceDO student = user(STUDENT, 1, 1);
        assertFalse(pass(student), "no rules at all");
        rule(true, aroundNow());
        rule(false, aroundNow());
        // Both rules match, and the deny wins.
        assertFalse(pass(student));
        rules.clear();
        rule(true, aroundNow());
        assertFalse(pass(user(TEACHER, null, 1)), "no rule for teachers");
    }

    @Test
    void rolesStudentStateDepartmentsAndUserTypesSelectTheRule() {
        GuardRuleDO r = rule(true, aroundNow());
        // A stuStatus of 0 is refused under the same rule that lets status 1 through.
        assertFalse(pass(user(STUDENT, 0, 1)), "student not in school");
        assertTrue(pass(user(STUDENT, 1, 1)));
        UserForDeviceDO teacher = user(TEACHER, null, 203);
        // A department match admits the teacher even though the rule's role is STUDENT.
        r.setDeptIdList(Collections.singletonList(203L));
        assertTrue(pass(teacher), "by department");
        r.setDeptIdList(null);
        // With the departments cleared, the user type alone admits the teacher.
        r.setUserTypes(Collections.singletonList("ALLOW_SCHOOL_ALL_USER_PASS"));
        assertTrue(pass(teacher), "a type every user has");
    }

    @Test
    void anApprovedLeaveWithinItsWindowMakesTheLeaveRuleApply() {
        rule(true, aroundNow());
        GuardRuleDO onLeave = rule(false, aroundNow());
        // Without roles, this deny rule is selected only through the leave user type.
        onLeave.setRoleIds(null);
        onLeave.setUserTypes(Collections.singletonList("ALLOW_SCHOOL_LEAVE_USER_PASS"));
        UserForDeviceDO student = user(STUDENT, 1, 1);
        // With no leave on record, only the allow rule applies.
        assertTrue(pass(student), "no leave");

        LeaveInfoDO leave = new LeaveInfoDO();
        leave.setLeaveerId(7L);
        // Per the assertions, state 11 inside the window counts as being on leave and state 1 does
        // not.
        leave.setLeaveState(11);
        leave.setStartTime(new Date(System.currentTimeMillis() - 60_000));
        leave.setEndTime(new Date(System.currentTimeMillis() + 60_000));
        leaves.add(leave);
        assertTrue(service.inLeave(student));
        assertFalse(pass(student), "approved leave now: refused");
        leave.setLeaveState(1);
        assertTrue(pass(student), "leave not approved");
        leave.setLeaveState(11);
        // A window that ended a second ago no longer counts, so the deny rule drops out.
        leave.setEndTime(new Date(System.currentTimeMillis() - 1000));
        assertFalse(service.inLeave(student));
        assertTrue(pass(student), "leave over");
    }

    @Test
    void theUsersDevicesAndTheirDoorsAndLocationsGiveTheRight() {
        // The user's only device is an access host with qzId 0, so the right comes only through
        // the door lookup, whose door has qzId DEVICE.
        DeviceDO host = device("0E:00:00:00:00:71", 0L, 1);
        when(userService.checkUserToDevice(anyLong())).thenReturn(Collections.singletonList(host));
        DoorDO door = new DoorDO();
        door.setQzId(DEVICE);
        when(doorMapper.selectList(any())).thenReturn(Collections.singletonList(door));
        rule(true, aroundNow());
        assertTrue(pass(user(STUDENT, 1, 1)), "a door of the user's access host");
        // Without that door, none of the user's devices resolves to DEVICE.
        when(doorMapper.selectList(any())).thenReturn(Collections.emptyList());
        assertFalse(pass(user(STUDENT, 1, 1)), "not the user's device");

        // which devices are the user's: in dorm mode the user's own devices, else those at the user's locations
        UserServiceImpl users = new UserServiceImpl();
        UserLocationDOMapper locations = mock(UserLocationDOMapper.class);
        DeviceDOMapper deviceMapper = mock(DeviceDOMapper.class);
        ReflectionTestUtils.setField(users, "userLocationDOMapper", locations);
        ReflectionTestUtils.setField(users, "deviceDOMapper", deviceMapper);
        // This mock is set so the service has a door mapper; its unstubbed selectList yields an
        // empty list.
        ReflectionTestUtils.setField(users, "doorDOMapper", mock(DoorDOMapper.class));
        UserLocationDO at = new UserLocationDO();
        at.setUserId(7L);
        at.setLocationList(Collections.singletonList(102L));
        // User 7 is placed at location 102.
        when(locations.selectByPrimaryKey(7L)).thenReturn(at);
        DeviceDO gate = device("0E:00:00:00:00:72", 72L, 0);
        // The stub returns gate for any query, so gate is the only device found at the user's
        // locations and device 73 is not found.
        when(deviceMapper.selectList(any())).thenReturn(Collections.singletonList(gate));
        UserForDeviceDO student = user(STUDENT, 1, 1);
        assertTrue(users.checkUserToDevice(student, gate));
        assertFalse(users.checkUserToDevice(student, device("0E:00:00:00:00:73", 73L, 0)));
        DeviceDO dorm = device("0E:00:00:00:00:74", 74L, 0);
        // In dorm mode the user's own deviceIds decide: 74 matches this device's qzId, and 72 does
        // not.
        dorm.setFaceSearchMode(DeviceDO.FACESEARCHMODE_DORM);
        student.setDeviceIds(Collections.singletonList(74L));
        assertTrue(users.checkUserToDevice(student, dorm));
        student.setDeviceIds(Collections.singletonList(72L));
        assertFalse(users.checkUserToDevice(student, dorm));
    }
}
