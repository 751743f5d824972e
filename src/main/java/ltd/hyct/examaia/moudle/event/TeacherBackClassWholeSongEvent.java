/*
 * Has no fields, so only its type distinguishes this event.
 */
package ltd.hyct.examaia.moudle.event;

public class TeacherBackClassWholeSongEvent {
}
