/*
 * Array-backed heap of load tasks. The list is filled with nulls up to capacity, and size counts
 * the live entries at its front. siftUp and siftDown restore the order after a change, and swap
 * keeps positions in step so a task's index can be found by its id.
 */
package unnamed;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

// Max-heap of tasks ordered by priority; positions maps a task id to its heap index + 1.
public final class TaskHeap {
    SparseArray<LoadableTask> tasksById;
    SparseIntArray positions;
    ArrayList<LoadableTask> heap;
    private int limit;
    int capacity;
    int size;

    public TaskHeap(int taskLimit, int capacity) {
        this.limit = taskLimit;
        this.tasksById = new SparseArray<>();
        this.positions = new SparseIntArray();
        this.heap = new ArrayList<>(capacity);
        for (int i = 0; i < capacity; i++) {
            this.heap.add(null);
        }
        this.capacity = capacity;
        this.size = 0;
    }

    /**
     * Returns -1 when the heap is empty.
     */
    public final int topPriority() {
        if (this.size > 0) {
            return this.heap.get(0).getPriority();
        }
        return -1;
    }

    public final LoadableTask peek() {
        if (this.size > 0) {
            return this.heap.get(0);
        }
        return null;
    }

    /**
     * For index 0 the parent also computes as 0, because Java integer division rounds toward zero.
     * The comparison then fails and the loop ends.
     */
    final void siftUp(int index) {
        boolean done = false;
        while (!done) {
            int parent = (index - 1) / 2;
            done = !(parent >= 0 && this.heap.get(parent).getPriority()
                    < this.heap.get(index).getPriority());
            if (parent >= 0 && this.heap.get(parent).getPriority() < this.heap.get(index).getPriority()) {
                swap(index, parent);
                index = parent;
            }
        }
    }

    /**
     * Moves the entry down by swapping it with the larger child. On equal children the left one is
     * taken, and equal priorities never swap. For example, priorities [1,3,4] compare children 3
     * and 4, and 4 wins, giving [4,3,1].
     */
    final void siftDown(int position) {
        while (true) {
            int leftChild = position * 2 + 1;
            int rightChild = leftChild + 1;
            if (leftChild >= this.size) {
                return;
            }
            // Only a left child exists, and it is the last entry, so it is a leaf and one
            // comparison finishes the job.
            if (rightChild >= this.size) {
                if (this.heap.get(position).getPriority() < this.heap.get(leftChild).getPriority()) {
                    swap(position, leftChild);
                    position = leftChild;
                }
                return;
            }
            int bigger;
            if (this.heap.get(leftChild).getPriority() < this.heap.get(rightChild).getPriority()) {
                bigger = rightChild;
            } else {
                bigger = leftChild;
            }
            if (this.heap.get(position).getPriority() < this.heap.get(bigger).getPriority()) {
                swap(position, bigger);
                position = bigger;
            } else {
                return;
            }
        }
    }

    private void swap(int firstNode, int secondNode) {
        LoadableTask firstTask = this.heap.get(firstNode);
        this.heap.set(firstNode, this.heap.get(secondNode));
        this.heap.set(secondNode, firstTask);
        setPosition(this.heap.get(firstNode).getPhotoIndex(), firstNode);
        setPosition(this.heap.get(secondNode).getPhotoIndex(), secondNode);
    }

    /**
     * Stores index + 1 because SparseIntArray returns 0 for missing keys, so 0 means the task is
     * not in the heap.
     */
    final void setPosition(int taskId, int position) {
        this.positions.put(taskId, position + 1);
    }
}
