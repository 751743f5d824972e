/*
 * Empty base type that several result models in this package extend.
 */
package ltd.hyct.examaia.moudle.result;

public class ResultBaseModel {
}
