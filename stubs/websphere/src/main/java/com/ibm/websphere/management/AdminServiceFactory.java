/* Stand-in for WebSphere's AdminServiceFactory (host class): hands out the process's AdminService, none until the server set one. */
package com.ibm.websphere.management;

public class AdminServiceFactory {

    private static AdminService adminService;

    public static AdminService getAdminService() {
        return adminService;
    }

    public static void setAdminService(AdminService service) {
        adminService = service;
    }
}
