// Stand-in for the host platform: the view's time service (a type handed to filter building).
package kd.bos.service;

public interface ITimeService {
}
