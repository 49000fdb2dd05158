// Stand-in for the host platform: an operation that failed.
package kd.bos.entity.operate;

public class OperationException extends RuntimeException {
}
